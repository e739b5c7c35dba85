/*
 * Builds the DataDroid Request objects that BeldenixRequestService executes, each tagged with an
 * integer opcode that selects an operation class. The static initializer walks typeClasses in
 * order and gives each class the opcode OPCODE_BASE plus its index, writing it into that class's
 * OPCODE field by reflection. It also fills types (opcode to class) and names (each class's
 * URL_TELECOMAX_METHOD value to class), and turns INVISIBLE_OPS and BLOCKING_OPS into opcode sets.
 * Every factory method goes through newRequest and then puts parameters under the string keys that
 * the matching operation reads. Calling any factory method initializes this class first, so the
 * OPCODE fields it reads have already been written.
 */
package com.beldenix.datadroid;

import android.net.Uri;
import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.AddPendingMessage;
import com.beldenix.datadroid.operation.AggregateLogcat;
import com.beldenix.datadroid.operation.CallCheckNumber;
import com.beldenix.datadroid.operation.CallSupport;
import com.beldenix.datadroid.operation.ChangePassword;
import com.beldenix.datadroid.operation.CheckAccountRegisteredPhone;
import com.beldenix.datadroid.operation.CheckGoogleWalletPendingPayments;
import com.beldenix.datadroid.operation.CheckPermission;
import com.beldenix.datadroid.operation.DeleteDidFromShoppingCart;
import com.beldenix.datadroid.operation.DeleteWaitingDid;
import com.beldenix.datadroid.operation.FindPhonebookEntry;
import com.beldenix.datadroid.operation.ForgotPassword;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetAvailableCallerIdsList;
import com.beldenix.datadroid.operation.GetBalance;
import com.beldenix.datadroid.operation.GetCallHistrory;
import com.beldenix.datadroid.operation.GetCheckPrivateNumStatus;
import com.beldenix.datadroid.operation.GetCostSendSmsNexmo;
import com.beldenix.datadroid.operation.GetCurrentPushChannel;
import com.beldenix.datadroid.operation.GetCurrentRoles;
import com.beldenix.datadroid.operation.GetDIDArea;
import com.beldenix.datadroid.operation.GetDIDAvaibleList;
import com.beldenix.datadroid.operation.GetDIDCountry;
import com.beldenix.datadroid.operation.GetDIDs;
import com.beldenix.datadroid.operation.GetDIDsFromShoppingCart;
import com.beldenix.datadroid.operation.GetDefaultCallPrefix;
import com.beldenix.datadroid.operation.GetDemoState;
import com.beldenix.datadroid.operation.GetDestinationCost;
import com.beldenix.datadroid.operation.GetForwRules;
import com.beldenix.datadroid.operation.GetGooglePaymentIntent;
import com.beldenix.datadroid.operation.GetGoogleWalletSKUs;
import com.beldenix.datadroid.operation.GetGprsCallThroughNumbers;
import com.beldenix.datadroid.operation.GetHistorySmsNexmo;
import com.beldenix.datadroid.operation.GetImsiNumbers;
import com.beldenix.datadroid.operation.GetLatestCheckOutId;
import com.beldenix.datadroid.operation.GetLibPhoneNumberSupportedCodes;
import com.beldenix.datadroid.operation.GetListDroidCallerId;
import com.beldenix.datadroid.operation.GetOAuth2Token;
import com.beldenix.datadroid.operation.GetPaymentForm;
import com.beldenix.datadroid.operation.GetPaymentMethods;
import com.beldenix.datadroid.operation.GetPaymentUrl;
import com.beldenix.datadroid.operation.GetPaymentUrlV2;
import com.beldenix.datadroid.operation.GetPendingMessage;
import com.beldenix.datadroid.operation.GetPickedNumber;
import com.beldenix.datadroid.operation.GetSimpleVoiceRulesForDid;
import com.beldenix.datadroid.operation.GetSipInfo;
import com.beldenix.datadroid.operation.GetSysLangs;
import com.beldenix.datadroid.operation.GetToken;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.datadroid.operation.IncomingPushMessage;
import com.beldenix.datadroid.operation.InitialChecks;
import com.beldenix.datadroid.operation.Login;
import com.beldenix.datadroid.operation.Logout;
import com.beldenix.datadroid.operation.MakeCallBack;
import com.beldenix.datadroid.operation.PrepareCall;
import com.beldenix.datadroid.operation.ReadyAccount;
import com.beldenix.datadroid.operation.RecoverPassword;
import com.beldenix.datadroid.operation.RegisterGCM;
import com.beldenix.datadroid.operation.RegisterNewAccount;
import com.beldenix.datadroid.operation.ReleaseDid;
import com.beldenix.datadroid.operation.RemoveCallerId;
import com.beldenix.datadroid.operation.RequestTestedTime;
import com.beldenix.datadroid.operation.SendConfirmationCode;
import com.beldenix.datadroid.operation.SendPrivatNumInstall;
import com.beldenix.datadroid.operation.SendSMSNexmo;
import com.beldenix.datadroid.operation.SetForwRules;
import com.beldenix.datadroid.operation.SetGATID;
import com.beldenix.datadroid.operation.SetGoogleAnalV2;
import com.beldenix.datadroid.operation.SetGoogleAnalV3;
import com.beldenix.datadroid.operation.SetLang;
import com.beldenix.datadroid.operation.SetNameDid;
import com.beldenix.datadroid.operation.SetPiwikData;
import com.beldenix.datadroid.operation.SetSimpleVoiceRulesForDid;
import com.beldenix.datadroid.operation.TestMethod;
import com.beldenix.datadroid.operation.TokenRelogin;
import com.beldenix.datadroid.operation.TryBuyDid;
import com.beldenix.datadroid.operation.UpdateCallLogNames;
import com.beldenix.datadroid.operation.UpdateDroidCallerId;
import com.beldenix.datadroid.operation.UpdateInfoV3;
import com.beldenix.datadroid.operation.UploadDocs;
import com.beldenix.datadroid.operation.VerifyConfirmationCode;
import com.beldenix.datadroid.operation.WhoAmI;
import com.beldenix.datadroid.operation.CallCheckPrivatNumFromCall;
import com.beldenix.logging.L;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Factory to create all request types to be used with {@link BeldenixRequestService}.
 * <p>
 * <h3>How to use this class:</h3>
 * <p>
 * For every request type, there is a dedicated method in this class. For example:
 * 
 * <pre>
 * {@code
 * Request balanceRequest = BeldenixRequestFactory.getBalance();
 * }
 * </pre>
 * <p>
 * Then you just have to execute this request with {@link BeldenixRequestService}.
 * <p>
 * 
 * For example (in your Activity for a Context):
 * 
 * <pre>
 * {@code
 * Request request = ...;// See above
 * mRequestManager.execute(request, this);
 * }
 * </pre>
 */

public class BeldenixRequestFactory {
  /**
   * First opcode handed out; the class at index i of typeClasses gets OPCODE_BASE + i, so
   * GetBalance gets 1000, Login 1001 and ReadyAccount 1002.
   */
  public static final int OPCODE_BASE = 1000;
  /**
   * Name of the static int field each operation class must declare; getField throws
   * NoSuchFieldException when it is missing, and setInt fails if the field is final, either of
   * which aborts class initialization.
   */
  public static final String OPCODE_FIELD_NAME = "OPCODE";
  /**
   * Name of an optional static String field; classes that lack it are simply left out of the names
   * map.
   */
  public static final String OPCODE_METHOD_NAME = "URL_TELECOMAX_METHOD";

  /**
   * Array order defines the opcodes, so inserting or reordering an entry shifts the opcode of
   * every later class while appending keeps existing ones stable. A class listed twice stops
   * initialization.
   */
  private static final Class<?>[] typeClasses = {
    GetBalance.class,
    Login.class,
    ReadyAccount.class,
    GetOAuth2Token.class,
    RecoverPassword.class,
    GetDIDs.class,
    WhoAmI.class,
    GetUserData.class,
    CheckAccountRegisteredPhone.class,
    RegisterGCM.class,
    IncomingPushMessage.class,
    SendConfirmationCode.class,
    RequestTestedTime.class,
    VerifyConfirmationCode.class,
    GetListDroidCallerId.class,
    UpdateDroidCallerId.class,
    GetImsiNumbers.class,
    RemoveCallerId.class,
    UpdateInfoV3.class,
    GetSipInfo.class,
    GetDIDCountry.class,
    GetDIDArea.class,
    GetDIDAvaibleList.class,
    GetDIDsFromShoppingCart.class,
    GetAvailableCallerIdsList.class,
    TryBuyDid.class,
    DeleteWaitingDid.class,
    DeleteDidFromShoppingCart.class,
    GetForwRules.class,
    ReleaseDid.class,
    SetForwRules.class,
    GetDestinationCost.class,
    SetNameDid.class,
    GetPaymentMethods.class,
    SetLang.class,
    GetSysLangs.class,
    GetLatestCheckOutId.class,
    GetPaymentForm.class,
    GetPaymentUrl.class,
    GetPaymentUrlV2.class,
    GetGprsCallThroughNumbers.class,
    MakeCallBack.class,
    PrepareCall.class,
    GetGoogleWalletSKUs.class,
    GetGooglePaymentIntent.class,
    CheckGoogleWalletPendingPayments.class,
    Logout.class,
    AddPendingMessage.class,
    GetPendingMessage.class,
    GetDemoState.class,
    UpdateCallLogNames.class,
    TestMethod.class,
    SendPrivatNumInstall.class,
    CallCheckPrivatNumFromCall.class,
    GetCheckPrivateNumStatus.class,
    CallCheckNumber.class,
    AggregateLogcat.class,
    ForgotPassword.class,
    RegisterNewAccount.class,
    UploadDocs.class,
    CheckPermission.class,
    GetLibPhoneNumberSupportedCodes.class,
    FindPhonebookEntry.class,
    GetDefaultCallPrefix.class,
    InitialChecks.class,
    GetToken.class,
    TokenRelogin.class,
    GetCurrentPushChannel.class,
    GetSimpleVoiceRulesForDid.class,
    SetSimpleVoiceRulesForDid.class,
    GetCallHistrory.class,
    GetCurrentRoles.class,
    SetPiwikData.class,
    ChangePassword.class,
    GetPickedNumber.class,
    GetCostSendSmsNexmo.class,
    SendSMSNexmo.class,
    GetHistorySmsNexmo.class,
    CallSupport.class,
    SetGoogleAnalV2.class,
    SetGoogleAnalV3.class,
    SetGATID.class,
  };

  /**
   * Operations reported by isInvisible; each entry needs an opcode, so it must also be listed in
   * typeClasses.
   */
  private static final Class<?>[] INVISIBLE_OPS = {
    GetLibPhoneNumberSupportedCodes.class,
    GetPickedNumber.class,
    CheckPermission.class,
  };

  /**
   * Operations reported by isBlocking; like INVISIBLE_OPS, every entry is translated to its opcode
   * through the lookup built from typeClasses.
   */
  private static final Class<?>[] BLOCKING_OPS = {
    Login.class,
    Logout.class,
    GetDIDCountry.class,
    GetDIDArea.class,
    TryBuyDid.class,
    RegisterNewAccount.class,
    RecoverPassword.class,
    GetOAuth2Token.class,
    GetDIDAvaibleList.class,
    SendPrivatNumInstall.class,
    GetSimpleVoiceRulesForDid.class,
    SetSimpleVoiceRulesForDid.class,
    GetListDroidCallerId.class,
    RemoveCallerId.class,
    VerifyConfirmationCode.class,
    SendConfirmationCode.class,
    ReleaseDid.class,
    ForgotPassword.class,
    GetCallHistrory.class,
    DeleteDidFromShoppingCart.class,
    ChangePassword.class,
    SendSMSNexmo.class,
    CallSupport.class,
  };

  /**
   * Opcode sets filled once by the static initializer and only read afterwards by isInvisible and
   * isBlocking.
   */
  private static final HashSet<Integer> invisibles = new HashSet<Integer>();
  private static final HashSet<Integer> blockers = new HashSet<Integer>();

  /**
   * Gives each request the name BeldenixRequestService returns for its opcode.
   */
  static Request.RequestNameGetter requestNameGetter = new Request.RequestNameGetter() {
    // The name comes from BeldenixRequestService for the request's type, which is its opcode, not
    // from the names map of this class.
    @Override
    public String getRequestName(Request request) {
      final String requestName;
      int requestType = request.getRequestType();
      requestName = BeldenixRequestService.getOperationNameForType(requestType);
      return requestName;
    }
  };

  /**
   * After initialization its keys run from OPCODE_BASE to OPCODE_BASE + typeClasses.length - 1
   * with no gaps.
   */
  public static final HashMap<Integer, Class<? extends BeldenixOperation>> types;
  /**
   * Keyed by each class's URL_TELECOMAX_METHOD value; if two classes carry the same value, the
   * later one in typeClasses replaces the earlier one.
   */
  public static final HashMap<String, Class<? extends BeldenixOperation>> names;
  static {
    // Reflection failures such as a missing or inaccessible OPCODE field are caught below, logged
    // and rethrown as ExceptionInInitializerError, so the class fails to load and later uses of it
    // throw NoClassDefFoundError.
    try {
      types = new HashMap<Integer, Class<? extends BeldenixOperation>>();
      names = new HashMap<String, Class<? extends BeldenixOperation>>();
      final HashMap<Class<?>, Integer> lookup = new HashMap<Class<?>, Integer>();
      for (Class<?> op : typeClasses) {
        // Derived from the current map size, which equals the loop index because each pass adds
        // exactly one entry; the third class gets 1000 + 2 = 1002.
        final int opcode = OPCODE_BASE+types.size();
        // The duplicate check runs before the field write so a repeated class is not given a
        // second opcode. The ExceptionInInitializerError thrown here is an Error, not an
        // Exception, so it bypasses the catch below and propagates unlogged.
        if (types.containsValue(op))
          throw new ExceptionInInitializerError(String.format("Request operation class %s is already known.", op.getCanonicalName()));
        // The receiver is null because the field is static; this write is what makes constants
        // such as Login.OPCODE, used by the factory methods, hold the assigned number.
        op.getField(OPCODE_FIELD_NAME).setInt(null, opcode);
        // The cast is unchecked; a class that does not extend BeldenixOperation is stored anyway.
        types.put(opcode, (Class<? extends BeldenixOperation>) op);
        // Class-to-opcode map used only to translate the INVISIBLE_OPS and BLOCKING_OPS arrays
        // below.
        lookup.put(op, opcode);
        // Only NoSuchFieldException is swallowed, which makes the method-name field optional; any
        // other failure, such as a value that is not a String, reaches the outer catch.
        try { names.put((String)op.getField(OPCODE_METHOD_NAME).get(null), (Class<? extends BeldenixOperation>) op); } catch (NoSuchFieldException e) { }
      }
      // Each listed class is looked up by identity, so the sets hold opcodes rather than classes
      // and can be checked directly against a request's type.
      for (Class<?> op : INVISIBLE_OPS) 
        invisibles.add(lookup.get(op));
      for (Class<?> op : BLOCKING_OPS)
        blockers.add(lookup.get(op));
    } catch (Exception e) {
      L.e(e);
      throw new ExceptionInInitializerError(e);
    }
    // Final consistency check that every class got its own opcode; with the duplicate check above,
    // this holds whenever the loop completes.
    if (types.size() != typeClasses.length)
      throw new ExceptionInInitializerError("Opcodes hashtable does not match known classes.");
  }

  /**
   * True when the request's opcode belongs to one of the INVISIBLE_OPS classes; any opcode not in
   * the set, including an unknown one, gives false.
   */
  public static boolean isInvisible(Request request) {
    return invisibles.contains(request.getRequestType());
  }
  
  /**
   * True when the request's opcode belongs to one of the BLOCKING_OPS classes; any other opcode
   * gives false.
   */
  public static boolean isBlocking(Request request){
    return blockers.contains(request.getRequestType());
  }

  /**
   * Single entry point for every factory method below, so the name getter, parent link and caching
   * are applied the same way to all requests.
   */
  public static Request newRequest(int opcode, Request parent) {
    // Rejects opcodes outside the assigned range; with OPCODE_BASE 1000, both 999 and 1000 +
    // typeClasses.length throw ExceptionInInitializerError here.
    if (opcode < OPCODE_BASE || opcode >= OPCODE_BASE+typeClasses.length)
      throw new ExceptionInInitializerError("Unknown request opcode!");
    // The name getter is set on Request statically on every call, so requests made elsewhere share
    // the same naming.
    Request.setRequestNameGetter(requestNameGetter);
    Request request = new Request(opcode);
    // With a null parent the request stands alone; otherwise BeldenixOperation records the parent
    // request.
    if (parent != null) BeldenixOperation.setRequestParent(request, parent);
    // Memory caching is turned on for every request this factory creates.
    request.setMemoryCacheEnabled(true);
    return request;
  }

  public static Request newRequest(int opcode) {
    // Same as the two-argument form with no parent request.
    return newRequest(opcode, null);
  }

  /**
   * Returns an Request object with every information needed to execute a
   * {@link Login} request
   * 
   */
  public static Request login(Request realRequest) {
    // realRequest becomes the parent of the login request through newRequest.
    return newRequest(Login.OPCODE, realRequest);
  }

  public static Request login() {
    return login(null);
  }

  public static Request getOAuth2Token() {
    return newRequest(GetOAuth2Token.OPCODE);
  }

  public static Request recoveryPassword() {
    return newRequest(RecoverPassword.OPCODE);
  }

  public static Request forgotPassword(String login) {
    // The login goes under the key "id", the key ForgotPassword reads.
    return newRequest(ForgotPassword.OPCODE).put("id", login);
  }

  public static Request getDIDs() {
    return newRequest(GetDIDs.OPCODE);
  }

  public static Request requestWhoAmI() {
    return newRequest(WhoAmI.OPCODE);
  }

  public static Request requestWhoAmISimple() {
    // Same WhoAmI request with the WITHOUT_ROLES flag set to true.
    return requestWhoAmI().put(WhoAmI.WITHOUT_ROLES, true);
  }

  public static Request getUserData() {
    return newRequest(GetUserData.OPCODE);
  }

  public static Request setGoogleAnalV2(String cid, String uid) {
    return newRequest(SetGoogleAnalV2.OPCODE).put(SetGoogleAnalV2.CID,cid).put(SetGoogleAnalV2.UID,uid);
  }

  public static Request setGoogleAnalV3() {
    return newRequest(SetGoogleAnalV3.OPCODE);
  }

  public static Request setGATID(String tid) {
    return newRequest(SetGATID.OPCODE).put(SetGATID.TRANSACTIONID, tid);
  }
  
  public static Request registerGCM(String key) {
    // The registration key is sent under "TOKEN".
    return newRequest(RegisterGCM.OPCODE).put("TOKEN", key);
  }

  public static Request incomingPushMessage(Bundle data) {
    Request r = newRequest(IncomingPushMessage.OPCODE);
    // The push payload Bundle is stored as-is under IncomingPushMessage.DATA.
    r.put(IncomingPushMessage.DATA, data);
    return r;
  }

  public static Request checkAccountRegisteredPhone() {
    return newRequest(CheckAccountRegisteredPhone.OPCODE);
  }

  public static Request sendConfirmationCode(String phoneNum) {
    return newRequest(SendConfirmationCode.OPCODE).put("phone", phoneNum);
  }

  public static Request requestTestedTime() {
    return newRequest(RequestTestedTime.OPCODE);
  }

  public static Request verifyConfirmationCode(String code) {
    return newRequest(VerifyConfirmationCode.OPCODE).put("code", code);
  }

  public static Request verifyConfirmationCode(String code, Request realRequest) {
    // Same as the one-argument form, but realRequest becomes the parent request.
    return newRequest(VerifyConfirmationCode.OPCODE, realRequest).put("code", code);
  }

  public static Request getListDroidCallerId() {
    return newRequest(GetListDroidCallerId.OPCODE);
  }

  public static Request updateDroidCallerId(String callerId) {
    return newRequest(UpdateDroidCallerId.OPCODE).put("phone", callerId);
  }

  public static Request getImsiNumbers() {
    return newRequest(GetImsiNumbers.OPCODE);
  }

  public static Request removeCallerId(Long apiId) {
    Request r = newRequest(RemoveCallerId.OPCODE);
    // A null apiId puts no "id" key at all rather than a null value.
    if (apiId != null)
      r.put("id", apiId.longValue());
    return r;
  }

  public static Request updateInfoV3() {
    return newRequest(UpdateInfoV3.OPCODE);
  }

  public static Request readyAccount() {
    return newRequest(ReadyAccount.OPCODE);
  }

  public static Request getSipInfo() {
    return newRequest(GetSipInfo.OPCODE);
  }

  public static Request getDIDCountry() {
    return newRequest(GetDIDCountry.OPCODE);
  }

  public static Request getDIDArea(String countryID) {
    return newRequest(GetDIDArea.OPCODE).put("countryID", countryID);
  }

  public static Request getDIDAvailableList(String countryId, String didArea, DID.Feature feature) {
    // The feature is sent as its enum constant name, so a null feature throws NullPointerException
    // before the request is returned.
    return newRequest(GetDIDAvaibleList.OPCODE).put("countryId", countryId).put("areaCode", didArea).put("feature", feature.name());
  }

  public static Request getDIDsFromShoppingCart() {
    return newRequest(GetDIDsFromShoppingCart.OPCODE);
  }

  public static Request getAvailableCallerIdsList() {
    return newRequest(GetAvailableCallerIdsList.OPCODE);
  }

  /**
   * The value of months is sent under the key "period".
   */
  public static Request tryBuyDID(GetDIDAvaibleList.BuyDid did, ArrayList<Uri> docs, int months) {
    // Country, area, number and id are all copied from the BuyDid; the docs list is stored under
    // "did_docs" as given.
    return newRequest(TryBuyDid.OPCODE).put("countryID", did.getCountry()).put("areaCode", did.getArea()).put("did", did.getDid())
        .put("didID", did.getId()).put("did_docs", docs).put("period", months);
  }

  public static Request deleteWaitingDID(GetDIDs.WaitingDID wd) {
    return newRequest(DeleteWaitingDid.OPCODE).put("id", wd.getId());
  }

  public static Request releaseDid(GetDIDs.ActiveDID ad) {
    return newRequest(ReleaseDid.OPCODE).put("id", ad.getId());
  }

  public static Request deleteDidFromShoppingCart(GetDIDsFromShoppingCart.CartDID cd) {
    return newRequest(DeleteDidFromShoppingCart.OPCODE).put("id", cd.getId());
  }

  public static Request getForwRules(GetDIDs.ActiveDID didn) {
    return newRequest(GetForwRules.OPCODE).put("didID", didn.getId());
  }

  public static Request setForwRules(GetForwRules.Rules rules) {
    // Same as setForwRulesAndName with a null didName.
    return setForwRulesAndName(rules, null);
  }
  
  public static Request setForwRulesAndName(GetForwRules.Rules rules, String name) {
    // The rules object is serialized to a JSON string with BeldenixOperation's marshaller before
    // it is stored; didName is null when reached through setForwRules.
    return newRequest(SetForwRules.OPCODE).put("rules", BeldenixOperation.jsonMarshaller().toJson(rules)).put("didName", name);
  }

  public static Request getDestinationCost(String destination, boolean withCallerId) {
    // Runs with no delay and a null destinationType, and adds the withCallerId flag.
    return getDestinationCostDelayed(0, null, destination).put("withCallerId", withCallerId);
  }

  public static Request getDestinationCost(String destinationType, String destination) {
    // Same as the delayed form with a delay of 0.
    return getDestinationCostDelayed(0, destinationType, destination);
  }

  public static Request getDestinationCostDelayed(int delay, String destinationType, String destination) {
    // Every variant ends here, so "delay", "destinationType" and "destination" are always present,
    // possibly as 0 or null.
    return newRequest(GetDestinationCost.OPCODE).put("delay", delay).put("destinationType", destinationType).put("destination", destination);
  }

  public static Request setNameDid(GetDIDs.ActiveDID ad, String didName) {
    // Uses the ActiveDID's id with the String overload below.
    return setNameDid(ad.getId(), didName);
  }

  public static Request setNameDid(String didId, String didName) {
    return newRequest(SetNameDid.OPCODE).put("didId", didId).put("didName", didName);
  }

  public static Request getPickedNumber(Uri data) {
    return newRequest(GetPickedNumber.OPCODE).put(GetPickedNumber.NUMBER,data);
  }

  public static Request getBalance() {
    return newRequest(GetBalance.OPCODE);
  }

  public static Request getPaymentMethods(Double summ, String lang) {
    // The amount is sent as text, so 5d becomes "5.0"; a null summ throws NullPointerException.
    return newRequest(GetPaymentMethods.OPCODE).put("summ", summ.toString()).put("lang", lang);
  }

  public static Request getPaymentMethods() {
    // Defaults to an amount of 5.0 and a null lang.
    return getPaymentMethods(5d, null);
  }

  public static Request setLang(String lang) {
    return newRequest(SetLang.OPCODE).put("lang", lang);
  }

  public static Request setLangToSystemDefault() {
    // Sends a null lang through setLang.
    return setLang(null);
  }

  public static Request getSysLangs() {
    return newRequest(GetSysLangs.OPCODE);
  }

  public static Request getLatestCheckOutId() {
    return newRequest(GetLatestCheckOutId.OPCODE);
  }

  public static Request getPaymentForm(String request, Double amount) {
    // The amount is unboxed to a double, so a null amount throws NullPointerException.
    return newRequest(GetPaymentForm.OPCODE).put("request", request).put("amount", amount.doubleValue());
  }

  public static Request getPaymentUrl(String request, Double amount) {
    return newRequest(GetPaymentUrl.OPCODE).put("request", request).put("amount", amount.doubleValue());
  }

  public static Request getPaymentUrlV2(String request, Double amount, String returnUrl, String errorUrl) {
    // Like getPaymentUrl, plus the return and error URLs under "SUCCESS_URL" and "FAIL_URL".
    return newRequest(GetPaymentUrlV2.OPCODE).put("request", request).put("amount", amount.doubleValue()).put("SUCCESS_URL", returnUrl).put("FAIL_URL", errorUrl);
  }

  public static Request queueCall(String number, PrepareCall.CallType callType, String callerId) {
    // A null callType is stored as a null "callType" value rather than left out; the caller id
    // goes under "callerIdNumber".
    return newRequest(PrepareCall.OPCODE).put("phoneNumber", number).put("callType", callType == null ? null : callType.name()).put("callerIdNumber", callerId);
  }

  public static Request estimateCall(String number, PrepareCall.CallType callType) {
    // Shares PrepareCall's opcode with queueCall; it differs by setting "evaluate_mode" to true
    // and sending no caller id.
    return newRequest(PrepareCall.OPCODE).put("phoneNumber", number).put("callType", callType == null ? null : callType.name()).put("evaluate_mode", true);
  }

  public static Request estimateCall(String number) {
    // Estimates with a null call type.
    return estimateCall(number, null);
  }

  public static Request queueCall(String number) {
    // Queues a call with neither a call type nor a caller id.
    return queueCall(number, null, null);
  }

  public static Request queueCall(String number, PrepareCall.CallType callType) {
    return queueCall(number, callType, null);
  }

  public static Request queueCall(String number, String callerId) {
    return queueCall(number, null, callerId);
  }

  public static Request getGprsCallThroughNumbers(String number) {
    return newRequest(GetGprsCallThroughNumbers.OPCODE).put("phoneNumber", number);
  }

  public static Request makeCallBack(String number) {
    return newRequest(MakeCallBack.OPCODE).put("phoneNumber", number);
  }

  public static Request getGoogleWalletSKUs() {
    return newRequest(GetGoogleWalletSKUs.OPCODE);
  }

  public static Request getGooglePaymentIntent(String sku) {
    return newRequest(GetGooglePaymentIntent.OPCODE).put("sku", sku);
  }

  public static Request checkGoogleWalletPendingPayments(Request realRequest) {
    // realRequest becomes the parent of the pending-payments check.
    return newRequest(CheckGoogleWalletPendingPayments.OPCODE, realRequest);
  }

  public static Request checkGoogleWalletPendingPayments() {
    return checkGoogleWalletPendingPayments(null);
  }

  public static Request logout() {
    return newRequest(Logout.OPCODE);
  }

  public static Request addPendingMessage() {
    return newRequest(AddPendingMessage.OPCODE);
  }

  public static Request getDemoState() {
    return newRequest(GetDemoState.OPCODE);
  }

  public static Request testMethod() {
    return newRequest(TestMethod.OPCODE);
  }

  public static Request updateCallLogNames() {
    return newRequest(UpdateCallLogNames.OPCODE);
  }

  public static Request sendPrivatNumInstall() {
    return newRequest(SendPrivatNumInstall.OPCODE);
  }

  public static Request callCheckPrivatNumFromCall(String didId, String phone_number) {
    // The DID id goes under "didId" and the number under "phoneNumber".
    return newRequest(CallCheckPrivatNumFromCall.OPCODE).put("didId", didId).put("phoneNumber", phone_number);
  }

  public static Request getCheckPrivateNumStatus(String checkId) {
    // The check id is sent under the key "threadId".
    return newRequest(GetCheckPrivateNumStatus.OPCODE).put("threadId", checkId);
  }

  public static Request aggregateLogCat() {
    return newRequest(AggregateLogcat.OPCODE);
  }

  public static Request callCheckNumber(String checkAgainNumber) {
    // The normal check mode sends "PREREGMODE" false together with the number to check again.
    return newRequest(CallCheckNumber.OPCODE).put("PREREGMODE", false).put("phone", checkAgainNumber);
  }

  public static Request callPreRegNumber() {
    // The same operation in pre-registration mode sends "PREREGMODE" true and no phone number.
    return newRequest(CallCheckNumber.OPCODE).put("PREREGMODE", true);
  }

  public static Request registerNewAccount() {
    return newRequest(RegisterNewAccount.OPCODE);
  }

  public static Request registerNewAccountCheckOnly() {
    // Same operation as registerNewAccount with the "CHECK_MODE" flag set.
    return newRequest(RegisterNewAccount.OPCODE).put("CHECK_MODE", true);
  }

  public static Request retryNewAccountCodes() {
    // Same operation with the "RETRY_MODE" flag set instead.
    return newRequest(RegisterNewAccount.OPCODE).put("RETRY_MODE", true);
  }

  public static Request uploadDocument(DID did, Uri documentUri) {
    String id = did.getId();
    // A waiting DID that still needs documents is addressed by "wo." plus its number instead of
    // its id, so number 12345 becomes "wo.12345".
    if (did instanceof GetDIDs.WaitingDID && ((GetDIDs.WaitingDID) did).isWaitingDocs()) {
      id = "wo." + did.getDid();
    }
    return uploadDocument(id, documentUri);
  }

  public static Request uploadDocument(String actualDidId, Uri documentUri) {
    // The document is passed as its Uri under "DOC_URI"; the DID id goes under "DID_ID".
    return newRequest(UploadDocs.OPCODE).put("DID_ID", actualDidId).put("DOC_URI", documentUri);
  }

  public static Request checkPermission(String group, Serializable data){
    // The permission group is a plain value, while the event is stored through putSerializable.
    return newRequest(CheckPermission.OPCODE).put("PERMISSION", group).putSerializable("EVENT", data);
  }

  public static Request getLibPhoneNumberSupportedCodes() {
    return newRequest(GetLibPhoneNumberSupportedCodes.OPCODE);
  }

  public static Request findPhoneBookEntry(String number) {
    return newRequest(FindPhonebookEntry.OPCODE).put("NUMBER", number);
  }

  public static Request getDefaultCallPrefix() {
    return newRequest(GetDefaultCallPrefix.OPCODE);
  }

  public static Request initialChecks() {
    return newRequest(InitialChecks.OPCODE);
  }

  public static Request getLoginToken() {
    // Asks GetToken for the "token_auth" token type.
    return newRequest(GetToken.OPCODE).put("TYPE", "token_auth");
  }

  public static Request tokenRelogin() {
    return newRequest(TokenRelogin.OPCODE);
  }

  public static Request getPusherChannelName() {
    return newRequest(GetCurrentPushChannel.OPCODE);
  }

  public static Request getSimpleVoiceRulesForDid(GetDIDs.ActiveDID d) {
    return newRequest(GetSimpleVoiceRulesForDid.OPCODE).put("didId", d.getId());
  }

  public static Request getSimpleVoiceRulesForDid(String did) {
    // Same as the ActiveDID overload but takes the DID id directly.
    return newRequest(GetSimpleVoiceRulesForDid.OPCODE).put("didId", did);
  }

  public static Request setSimpleVoiceRulesForDid(GetSimpleVoiceRulesForDid.Info d) {
    // The whole settings object is stored serializable under "DID_SETTINGS".
    return newRequest(SetSimpleVoiceRulesForDid.OPCODE).putSerializable("DID_SETTINGS",d);
  }

  public static Request getCallHistory(GetDIDs.ActiveDID did, Date from, Date until) {
    // A null DID sends a null "DIDID"; from and until must be non-null and are sent as epoch
    // milliseconds.
    return newRequest(GetCallHistrory.OPCODE).put("DIDID", did == null ? null : did.getId()).put("FROM", from.getTime()).put("UNTIL", until.getTime());
  }

  public static Request getCurrentRoles() {
    return newRequest(GetCurrentRoles.OPCODE);
  }

  public static Request setPiwikData() {
    return newRequest(SetPiwikData.OPCODE);
  }

  public static Request preregisteredLogin() {
    // Builds a login without a parent and sets "PREREGMODE" to true.
    return login().put("PREREGMODE", true);
  }

  public static Request changePassword(String oldPass, String newPass) {
    return newRequest(ChangePassword.OPCODE).put("OLD_PASS", oldPass).put("NEW_PASS",newPass);
  }

  public static Request callSupport() {
    return newRequest(CallSupport.OPCODE);
  }

  public static Request getCostSendSmsNexmo(String number, String text){
    // Same keys as sendSmsNexmo, but this opcode requests the cost instead of sending.
    return newRequest(GetCostSendSmsNexmo.OPCODE).put("NUMBER",number).put("CONTENT",text);
  }
  
  public static Request sendSmsNexmo(String number, String text){
    // Number and text go under "NUMBER" and "CONTENT", matching getCostSendSmsNexmo.
    return newRequest(SendSMSNexmo.OPCODE).put("NUMBER",number).put("CONTENT",text);
  }

  public static Request getHistorySmsNexmo(Date dateFrom, Date dateTo){
    // Both dates must be non-null and are sent as epoch milliseconds.
    return newRequest(GetHistorySmsNexmo.OPCODE).put("DATE_FROM",dateFrom.getTime()).put("DATE_TO",dateTo.getTime());
  }
}
