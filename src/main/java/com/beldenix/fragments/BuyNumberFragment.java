/*
 * Lets the user buy the single phone number passed as JSON in the arguments. The screen shows the
 * number, a period in months stepped through the number's discount tiers, the discounted setup,
 * monthly and total prices, and a gallery of attached document images. onCreate restores the
 * period and document list and sorts the tiers, and onViewCreated binds the views and computes the
 * first prices. The apply button opens a confirm dialog, and a positive answer, seen in
 * onDialogResult, enqueues the purchase with the current total, whose outcome onRequestFinished
 * then shows. The documents list is shared with PreviewAdapter, whose add, remove and clear change
 * it directly.
 */
package com.beldenix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.ToolbarContentView;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetDIDAvaibleList;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.datadroid.operation.TryBuyDid;
import com.beldenix.events.OnContextTargetedDialogResult;
import com.beldenix.fragments.base.BeldenixToolbarFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.ui.custom.FixedGridView;
import com.beldenix.util.CountryCodeUtil;
import com.beldenix.util.FlagUtils;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

@ToolbarContentView(R.layout.fragment_buy_number)
public class BuyNumberFragment extends BeldenixToolbarFragment {


    /**
     * Keys: DID holds the number's JSON in the arguments and its id for the basket screen, MONTHES
     * the saved period, and TOTALSUM the total put on the purchase request and read back when the
     * request finishes.
     */
    public static final String DID = "DID";
    public static final String MONTHES = "MONTHES";
    public static final String TOTALSUM = "TOTALSUM";


    @InjectView(R.id.flag)
    ImageView flag;
    @InjectView(R.id.phone_number)
    TextView number;
    @InjectView(R.id.more)
    ImageButton more;
    @InjectView(R.id.less)
    ImageButton less;
    @InjectView(R.id.monthes)
    TextView monthesText;

    @InjectView(R.id.setup_fee)
    TextView setupFee;
    @InjectView(R.id.monthly_fee)
    TextView monthlyFee;
    @InjectView(R.id.current_phone)
    TextView currentPhone;
    @InjectView(R.id.current_email)
    TextView currentEmail;
    @InjectView(R.id.discount_terms)
    LinearLayout discountTerms;

    @InjectView(R.id.apply)
    Button apply;

    @InjectView(R.id.takePhoto)
    Button takePhoto;
    @InjectView(R.id.browsePhoto)
    Button browsePhoto;

    @InjectView(R.id.preview)
    FixedGridView preview;

    @InjectView(R.id.docsArea)
    LinearLayout docsArea;

    @Inject
    MainActivity mainActivity;

    /**
     * Parsed in onCreate from the DID argument; every price, tier and request below reads from it.
     */
    private GetDIDAvaibleList.BuyDid did;
    private GetUserData.Response user;

    /**
     * Chosen period in months; starts at 1, is changed only by moveMonth or restored state, and is
     * saved under MONTHES.
     */
    int monthes = 1;
    /**
     * Tiers sorted by ascending months in onCreate; moveMonth depends on this order to find the
     * next and previous tier.
     */
    ArrayList<GetDIDAvaibleList.BuyDid.Discount> discounts;
    private static final String DOCS_KEY = "docs";
    /**
     * Uris of attached document images. This same list object backs previewAdapter, so the
     * adapter's add, remove and clear change it, and it is what gets saved and sent with the
     * purchase.
     */
    ArrayList<Uri> documents = new ArrayList<Uri>();
    private PreviewAdapter previewAdapter;
    /**
     * Discounted total written by updateMonthes; it stays null until the first updateMonthes call.
     */
    BigDecimal totalsum = null;
    /**
     * Tier currently applied, written by updateMonthes; moveMonth reads it to know whether any
     * tier is active.
     */
    private GetDIDAvaibleList.BuyDid.Discount discount = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the document list and period after recreation; getParcelableArrayList gives
        // null when the key is absent, which the next line replaces with an empty list.
        if(savedInstanceState != null) {
            documents = savedInstanceState.getParcelableArrayList(DOCS_KEY);
            monthes = savedInstanceState.getInt(MONTHES);
        }
        if(documents == null)documents = new ArrayList<>();
        user = GetUserData.cached(getContext());
        did = BeldenixOperation.jsonMarshaller().fromJson(getArguments().getString(DID), GetDIDAvaibleList.BuyDid.class);
        discounts = new ArrayList<>(did.getDiscounts().values());
        // Sorting ascending by months makes index 0 the shortest tier, which moveMonth picks
        // first.
        Collections.sort(discounts, new Comparator<GetDIDAvaibleList.BuyDid.Discount>() {
            @Override
            public int compare(GetDIDAvaibleList.BuyDid.Discount did, GetDIDAvaibleList.BuyDid.Discount t1) {
                return Integer.valueOf(did.getMonths()).compareTo(t1.getMonths());
            }
        });
        // Built after documents is settled because the adapter keeps this list object; assigning a
        // new list to documents later would leave the adapter on the old one.
        previewAdapter = new PreviewAdapter(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        number.setText(did.getNumber());
        // The flag comes from the ISO country looked up from the number's dialling code.
        flag.setImageDrawable(FlagUtils.getFlagDrawable(getContext(), CountryCodeUtil.getCountryPhoneIsoByCode(did.getNumber()).getISO()));
        currentPhone.setText("+" + TryBuyDid.getDeviceNumber(getContext()));
        currentEmail.setText(user.email);
        // Each button first moves the period and then calls updateMonthes, which redraws the
        // period text and recomputes the applied tier and all prices.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveMonth(true);
                updateMonthes();
            }
        });
        less.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveMonth(false);
                updateMonthes();
            }
        });
        // First pass sets discount and totalsum before any click; moveMonth and the confirm path
        // in onDialogResult both read them.
        updateMonthes();


        // One intent is reused for every capture; its EXTRA_OUTPUT is replaced on each tap.
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        browsePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });
        // The take-photo button is hidden when no installed app can handle image capture.
        takePhoto.setVisibility(takePictureIntent.resolveActivity(getContext().getPackageManager()) != null?View.VISIBLE:View.GONE);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                // mkdirs returns false when the directory already exists, so isDirectory tells
                // that case apart from a real failure, which shows the insert_sd toast.
                if(!path.mkdirs() && !path.isDirectory()) {
                    Toast.makeText(getContext(), R.string.insert_sd, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // The temp file is created only to get a unique name and is deleted at once,
                    // so the camera app writes the picture to that path; takenUri keeps it for
                    // onActivityResult.
                    File imageFile = File.createTempFile("beldenix-doc", ".jpg", path);
                    takenUri = Uri.fromFile(imageFile);
                    imageFile.delete();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, takenUri);
// place where to store camera taken picture

// start camera intent
                    try {
                        startActivityForResult(takePictureIntent, CAPTURE_PHOTO);
                    } catch (Exception e) {
                        L.e(e);
                    }
                }catch (IOException e){
                    L.e(e);
                }
            }
        });

        preview.setAdapter(previewAdapter);
        // The document area is shown only for numbers that require documents.
        docsArea.setVisibility(did.requireDocs()?View.VISIBLE:View.GONE);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming is blocked while documents are required and none are attached;
                // otherwise the dialog's ACTION_SEND_DOCS request code routes the answer to
                // onDialogResult.
                if(documents.isEmpty() && did.requireDocs()){
                    Toast.makeText(getContext(), R.string.require_docs, Toast.LENGTH_LONG).show();
                } else {
                    new BeldenixAlertDialogFragment.Builder(getContext())
                            .setRequestCode(ACTION_SEND_DOCS)
                            .setAlertDialogLayout(R.layout.alert_dialog_purple)
                            .setTitle(getString(R.string.sure_to_buy_did))
                            .setMessage(did.getNumber())
                            .setPositiveText(R.string.yes)
                            .setNegativeText(R.string.no)
                            .show();
                }
            }
        });
        // Records step 5 of the commercial funnel each time the view is created; onDialogResult
        // later records step 6 with the price.
        int step = 5;
        ReporterHelper.Commercial commercial = ReporterHelper.getCurrentCommercial(context);
        commercial.step = step;
        commercial.update(context);
    }

    @Override
    public void onCancelRequest(Request request) {
        super.onCancelRequest(request);
        // A cancelled purchase returns the activity to its main state; other request types are
        // left to the base class.
        if(request.isOfType(TryBuyDid.OPCODE)){
            mainActivity.backMainState();
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        if(request.isOfType(GetUserData.OPCODE)){
        }
        if(request.isOfType(TryBuyDid.OPCODE)){
            // The total attached in onDialogResult is read back and cast to whole units for event
            // reporting, so 36.90 becomes 36.
            Long totalsum = (long)request.getDouble(TOTALSUM);
            // Clearing the adapter also empties documents, since both share one list.
            previewAdapter.clear();
            mainActivity.backMainState();
            String message = getString(R.string.error_occured_please_select_other_number_or_try_again_later);
            // The message starts as the generic error; FAIL appends the server description, BASKET
            // opens the cart screen and returns before any dialog, and OK replaces the message
            // with the success text.
            if(TryBuyDid.fromResponse(resultData) == TryBuyDid.BuyResult.FAIL) {
                if (resultData.getString("description") != null) {
                    message += ". " + resultData.getString("description");
                }
                ReporterHelper.event(ReporterHelper.Category.DIDs, ReporterHelper.Action.FailDID, did.getNumber());
            }
            if(TryBuyDid.fromResponse(resultData) == TryBuyDid.BuyResult.BASKET) {
                Bundle params = new Bundle();
                params.putString(DID, did.getId());
                showFragment(InCartNumberFragment.class, params);
                ReporterHelper.event(ReporterHelper.Category.DIDs, ReporterHelper.Action.Basket, did.getNumber(), totalsum);
                return;
            }
            if(TryBuyDid.fromResponse(resultData) == TryBuyDid.BuyResult.OK) {
                message = getString(R.string.successfully_bought_number);
                ReporterHelper.event(ReporterHelper.Category.DIDs, ReporterHelper.Action.SuccessDID, did.getNumber(), totalsum);
            }
            new BeldenixAlertDialogFragment.Builder(getContext())
                    .setTitle(getString(R.string.operation_result_details))
                    .setMessage(message)
                    .setPositiveText(R.string.ok)
                    .show();
        }
    }

    /**
     * Steps monthes to the next or previous discount tier, clamped to the first and last. With
     * tiers 3, 6 and 12: from 6, more gives 12, and at 12 more stays 12. If monthes matches no
     * tier, position stays 1, the second tier. With no tier applied, the period resets
     * to 1 on less, while more gives the first tier. With no tiers, the period resets to 1.
     */
    private void moveMonth(boolean more) {
        if(discounts.isEmpty() || (discount == null && !more)) {
            monthes = 1;
        } else if(discount == null) {
            monthes = discounts.get(0).getMonths();
        } else {
            int position = 1;
            for (int q = 0; q < discounts.size(); q++) {
                if (discounts.get(q).getMonths() == monthes) {
                    position =  q + (more?1:-1);
                    break;
                }
            }
            // Clamps to the tier list; with tiers 3, 6 and 12 and a period of 3, less gives
            // position -1, which becomes 0, so the period stays 3.
            if(position >= discounts.size()) {
                position = discounts.size() - 1;
            }
            if(position < 0) {
                position = 0;
            }
            monthes = discounts.get(position).getMonths();
        }
    }

    /**
     * Picks the tier with the largest months not above the period: with tiers 3, 6 and 12 and a
     * period of 8, tier 6 applies, and a period of 2 applies none.
     */
    private void updateMonthes() {
        monthesText.setText(getResources().getQuantityString(R.plurals.month_countable, monthes, monthes));
        discount = null;
        for(GetDIDAvaibleList.BuyDid.Discount one : did.getDiscounts().values()) {
            if((discount == null || one.getMonths() > discount.getMonths()) && monthes >= one.getMonths()) {
                discount = one;
            }
        }
        final BigDecimal setup = new BigDecimal(did.getSetuprateCurrency());
        final BigDecimal monthly = new BigDecimal(did.getFixrateCurrency());

        BigDecimal tempSetup = setup;
        BigDecimal tempMonthly = monthly;

        if(discount != null) {
            // The tier percent becomes a factor taken off both fees. With setup 10, monthly 5, a
            // 10 percent tier and 6 months: factor 0.10, fees 9 and 4.5, totalsum 9 + 4.5 × 6 =
            // 36, fullsum 10 + 5 × 6 = 40.
            BigDecimal percentMuliplier = new BigDecimal(discount.getPercent()).multiply(BigDecimal.valueOf(0.01));
            tempSetup = setup.subtract(setup.multiply(percentMuliplier));
            tempMonthly = monthly.subtract(monthly.multiply(percentMuliplier));
        }

        // Both fees are shown with the fixed-rate currency name and two decimals.
        monthlyFee.setText(String.format("%.2f %s", tempMonthly.floatValue() , did.getFixrateCurrencyName()));
        setupFee.setText(String.format("%.2f %s", tempSetup.floatValue() , did.getFixrateCurrencyName()));
        totalsum = tempSetup.add(tempMonthly.multiply(BigDecimal.valueOf(monthes)));
        BigDecimal fullsum = setup.add(monthly.multiply(BigDecimal.valueOf(monthes)));
        apply.setText(getString(R.string.buy_for) + String.format(" %.2f %s", totalsum.floatValue(), did.getFixrateCurrencyName()));
        // Tier rows are rebuilt on every call, and only the row for the applied tier is marked
        // selected.
        discountTerms.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for(GetDIDAvaibleList.BuyDid.Discount one : discounts) {
            View item = inflater.inflate(R.layout.item_discount, discountTerms, false);
            item.setSelected(one == discount);
            TextView period3 = item.findViewById(R.id.period);
            TextView terms = item.findViewById(R.id.terms);
            period3.setText(getResources().getQuantityString(R.plurals.month_countable, one.getMonths(), one.getMonths()) + " " + getString(R.string.and_more));
            // Rows other than the applied one show the tier's own getDiscount value; the applied
            // row shows the saving fullsum minus totalsum, 4 in the example above.
            double sptSum = one.getDiscount();
            if(one == discount) {
                sptSum = fullsum.subtract(totalsum).doubleValue();
            }
            terms.setText(getString(R.string.discount_terms) + String.format(" %d%%", one.getPercent()) + " = " + String.format("%.2f %s", sptSum, did.getFixrateCurrencyName()));
            discountTerms.addView(item);
        }
    }




    /**
     * SELECT_PHOTO and CAPTURE_PHOTO are matched in onActivityResult; ACTION_SEND_DOCS is matched
     * in onDialogResult.
     */
    private static final int SELECT_PHOTO = 101;
    private static final int CAPTURE_PHOTO = 102;
    private static final Integer ACTION_SEND_DOCS = 103;
    /**
     * Static, so the capture target outlives a recreation of the fragment while the camera app is
     * open, for as long as the process lives.
     */
    private static Uri takenUri;
    /**
     * Created lazily on the first getView call.
     */
    private LruCache<Uri, Bitmap> imageCache;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
        // Both branches skip a Uri already in documents, so the same image is not attached twice.
        switch (requestCode) {
            case SELECT_PHOTO:
                if(resultCode == Activity.RESULT_OK){
                    final Uri selectedImage = imageReturnedIntent.getData();
                    if(!documents.contains(selectedImage))
                        previewAdapter.add(selectedImage);
                }
                break;
            case CAPTURE_PHOTO:
                if(resultCode == Activity.RESULT_OK){
                    Uri scan = takenUri;
                    // The media-scan broadcast lets the captured file be indexed like other
                    // pictures.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(scan);
                    getContext().sendBroadcast(mediaScanIntent);
                    if(!documents.contains(scan))
                        previewAdapter.add(scan);
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MONTHES, monthes);
        // The document Uris are saved so onCreate can restore them.
        if(documents != null)
            outState.putParcelableArrayList(DOCS_KEY, documents);
    }

    /**
     * Shows each document Uri as a thumbnail with a remove button, reading and changing the
     * documents list it wraps.
     */
    private class PreviewAdapter extends ArrayAdapter<Uri> {

        private LayoutInflater inflater;

        public PreviewAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item, documents);
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = inflater.inflate(R.layout.doc_preview, null);
            }
            if (imageCache == null) {
                // The cache budget is one eighth of the maximum heap in kilobytes, and sizeOf
                // reports each bitmap in kilobytes too, so a 256 MB heap allows 32768 KB of
                // thumbnails.
                final int cacheSize = (int)(Runtime.getRuntime().maxMemory() / 1024) / 8;
                imageCache = new LruCache<Uri, Bitmap>(cacheSize){
                    protected int sizeOf(Uri key, Bitmap bitmap) {
                        final int bitmapSize = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                        return bitmapSize;
                    }
                };
            }
            final Uri uri = getItem(position);
            final ImageView preview = convertView.findViewById(R.id.preview_image);
            // The tag records which Uri this possibly recycled view shows; the background result
            // is applied only if the tag still matches.
            preview.setTag(uri);
            convertView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    previewAdapter.remove(uri);
                }
            });
            if(uri == null) {
                preview.setImageDrawable(null);
            }else{
                Bitmap cached = imageCache.get(uri);
                if(cached == null) {
                    // A camera icon stands in while the thumbnail decodes.
                    preview.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_camera));
                    new AsyncTask<Void, Void, Bitmap>(){

                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            BitmapFactory.Options dbo = new BitmapFactory.Options();
                            // Decodes at one sixteenth of the width and height, about one 256th of
                            // the pixels.
                            dbo.inSampleSize = 16;
                            InputStream in = null;
                            try {
                                in = getContext().getContentResolver().openInputStream(uri);
                                return BitmapFactory.decodeStream(in, null, dbo);
                            } catch (FileNotFoundException e) {
                            } finally {
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            try {
                                if (bitmap != null) {
                                    imageCache.put(uri, bitmap);
                                    if (uri.equals(preview.getTag()))
                                        preview.setImageBitmap(bitmap);
                                } else if (uri.equals(preview.getTag())) {
                                    preview.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_camera));
                                }
                            }catch (Exception ee){}
                        }
                    }.execute();
                }else{
                    preview.setImageBitmap(cached);
                }
            }
            return convertView;
        }
    }


    @Override
    public String getTitle() {
        return getString(R.string.buy_new_did);
    }

    /**
     * Acts only on a positive answer to the ACTION_SEND_DOCS dialog: records step 6 with the price
     * and a period event, then enqueues the purchase with the documents and months, attaching the
     * total under TOTALSUM for onRequestFinished.
     */
    public void onDialogResult(@Observes OnContextTargetedDialogResult dialogResult) {
        if (dialogResult.is(BeldenixDialogFragment.DialogResult.POSITIVE, ACTION_SEND_DOCS)) {
            int step = 6;
            ReporterHelper.Commercial commercial = ReporterHelper.getCurrentCommercial(context);
            commercial.step = step;
            commercial.price = totalsum.floatValue();
            commercial.update(context);
            ReporterHelper.event(ReporterHelper.Category.DIDs, ReporterHelper.Action.BuyPeriod, did.getNumber(), (long)monthes);
            requestHandler.enqueuCollapsedRequest(BeldenixRequestFactory.tryBuyDID(did, documents, monthes).put(TOTALSUM, totalsum.doubleValue()));
        }
    }
}
