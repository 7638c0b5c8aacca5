/*
 * Stateless static helpers for small integer arithmetic, string and StringBuilder assembly and
 * verbose logging. Two more wrap Google Play services binder plumbing. Each returns only what its
 * arguments build.
 */
package app.util;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewLabels;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzayu;

public class StringUtils {


    /**
     * Evaluated left to right in integer math: add(7, 3, 2, 1) computes 21 / 2 = 10, then adds 1
     * to give 11. A divisor of 0 throws ArithmeticException.
     */
    public static int add(int value, int multiplier, int divisor, int offset) {
        return value * multiplier / divisor + offset;
    }


    /**
     * String.valueOf turns a null s into the text "null", so add(null, 2) returns 6.
     */
    public static int add(String s, int extra) {
        return String.valueOf(s).length() + extra;
    }


    /**
     * Passes the message and cause to zzayu.zzc, then returns a new RemoteException that carries
     * neither, for the caller to throw.
     */
    public static RemoteException create(String message, Throwable cause) {
        zzayu.zzc(message, cause);
        return new RemoteException();
    }


    /**
     * The parcel is recycled after the binder is read, so the caller must not use or recycle it
     * again.
     */
    public static IObjectWrapper readObjectWrapper(Parcel parcel) {
        IObjectWrapper object = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return object;
    }


    public static String append(int capacity, String text, int number) {
        return new StringBuilder(capacity).append(text).append(number).toString();
    }


    public static String append(int capacity, String first, int number, String second, int last) {
        return new StringBuilder(capacity).append(first).append(number).append(second).append(last).toString();
    }


    public static String append(int capacity, String first, String second, String third) {
        return new StringBuilder(capacity).append(first).append(second).append(third).toString();
    }


    /**
     * Appends to the caller's builder, which keeps the added label after the call returns.
     */
    public static String appendExceptionLabel(RecyclerView view, StringBuilder builder) {
        builder.append(RecyclerViewLabels.exceptionLabel(view));
        return builder.toString();
    }


    public static String concat(String first, String second) {
        return first + second;
    }


    public static String concat(String first, String second, String third) {
        return first + second + third;
    }


    public static String append(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }


    public static StringBuilder newBuilder(int capacity, String first, String second, String third, String fourth) {
        return new StringBuilder(capacity).append(first).append(second).append(third).append(fourth);
    }


    public static StringBuilder newBuilder(String s) {
        return new StringBuilder().append(s);
    }


    /**
     * Logs the message followed by the fragment's string form, under the given tag at verbose
     * level.
     */
    public static void v(String message, Fragment fragment, String tag) {
        Log.v(tag, message + fragment);
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

}
