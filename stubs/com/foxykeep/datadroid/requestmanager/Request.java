// Stands in for the DataDroid request library (customised fork): a request is its type plus its
// parameters; two requests with equal type and parameters are the same request.
package com.foxykeep.datadroid.requestmanager;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public final class Request implements Parcelable {

    public interface RequestNameGetter {
        String getRequestName(Request request);
    }

    private static RequestNameGetter sNameGetter;

    private final int mType;
    private Bundle mParams = new Bundle();
    private boolean mMemoryCacheEnabled;

    /** Set from the result of a failed run; not parcelled, not part of equality. */
    public Exception exception;

    public Request(int type) {
        mType = type;
    }

    public static void setRequestNameGetter(RequestNameGetter nameGetter) {
        sNameGetter = nameGetter;
    }

    public String getName() {
        return sNameGetter == null ? String.valueOf(mType) : sNameGetter.getRequestName(this);
    }

    public int getRequestType() {
        return mType;
    }

    public boolean isOfType(int... types) {
        for (int type : types) {
            if (type == mType) return true;
        }
        return false;
    }

    public void setMemoryCacheEnabled(boolean enabled) {
        mMemoryCacheEnabled = enabled;
    }

    boolean isMemoryCacheEnabled() {
        return mMemoryCacheEnabled;
    }

    public void setClassLoader(ClassLoader classLoader) {
        mParams.setClassLoader(classLoader);
    }

    public Request put(String name, String value) {
        mParams.putString(name, value);
        return this;
    }

    public Request put(String name, int value) {
        mParams.putInt(name, value);
        return this;
    }

    public Request put(String name, long value) {
        mParams.putLong(name, value);
        return this;
    }

    public Request put(String name, boolean value) {
        mParams.putBoolean(name, value);
        return this;
    }

    public Request put(String name, double value) {
        mParams.putDouble(name, value);
        return this;
    }

    public Request put(String name, Parcelable value) {
        mParams.putParcelable(name, value);
        return this;
    }

    public Request put(String name, ArrayList<Uri> value) {
        mParams.putParcelableArrayList(name, value);
        return this;
    }

    public Request putSerializable(String name, Serializable value) {
        mParams.putSerializable(name, value);
        return this;
    }

    public boolean contains(String name) {
        return mParams.containsKey(name);
    }

    public String getString(String name) {
        return mParams.getString(name);
    }

    public int getInt(String name) {
        return mParams.getInt(name);
    }

    public long getLong(String name) {
        return mParams.getLong(name);
    }

    public boolean getBoolean(String name) {
        return mParams.getBoolean(name);
    }

    public double getDouble(String name) {
        return mParams.getDouble(name);
    }

    public <T extends Parcelable> T getParcelable(String name) {
        return mParams.getParcelable(name);
    }

    public <T extends Parcelable> ArrayList<T> getParcelableArrayList(String name) {
        return mParams.getParcelableArrayList(name);
    }

    public Serializable getSerializable(String name) {
        return mParams.getSerializable(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Request && ((Request) o).mType == mType && same(mParams, ((Request) o).mParams);
    }

    /** Bundle has no equals of its own, so nested Bundles are compared key by key. */
    private static boolean same(Bundle a, Bundle b) {
        if (!a.keySet().equals(b.keySet())) return false;
        for (String key : a.keySet()) {
            Object x = a.get(key), y = b.get(key);
            if (x instanceof Bundle && y instanceof Bundle ? !same((Bundle) x, (Bundle) y) : !Objects.equals(x, y)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 31 * mType + mParams.keySet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getName()).append('{');
        for (String key : mParams.keySet()) {
            if (sb.charAt(sb.length() - 1) != '{') sb.append(", ");
            sb.append(key).append('=').append(mParams.get(key));
        }
        return sb.append('}').toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeBundle(mParams);
        dest.writeInt(mMemoryCacheEnabled ? 1 : 0);
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            Request request = new Request(in.readInt());
            request.mParams = in.readBundle(Request.class.getClassLoader());
            request.mMemoryCacheEnabled = in.readInt() != 0;
            return request;
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
