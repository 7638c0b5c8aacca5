/*
 * Pins the exact results of StringUtils' helpers, including ones that look unusual, so any change
 * in their output is caught. The helpers covered build and concatenate strings, log a fragment,
 * label a RecyclerView, read a binder wrapper from a Parcel, and create a RemoteException.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {
    @Test
    public void answersAsDocumented() {
        assertEquals(11, StringUtils.add(7, 3, 2, 1));
        assertEquals(6, StringUtils.add(null, 2));
        assertEquals("a1", StringUtils.append(0, "a", 1));
        assertThrows(NegativeArraySizeException.class, () -> StringUtils.append(-1, "a", 1));
        // The first argument is the builder's starting capacity; the values are appended in order,
        // whether they are strings or numbers.
        assertEquals("a1b2", StringUtils.append(4, "a", 1, "b", 2));
        assertEquals("abc", StringUtils.append(3, "a", "b", "c"));
        assertEquals("ab", StringUtils.concat("a", "b"));
        assertEquals("abc", StringUtils.concat("a", "b", "c"));
        StringBuilder builder = new StringBuilder("x");
        assertEquals("xab", StringUtils.append(builder, "a", "b"));
        assertEquals("abcd", StringUtils.newBuilder(4, "a", "b", "c", "d").toString());
        // A null argument becomes the text "null" rather than an exception.
        assertEquals("null", StringUtils.newBuilder(null).toString());

        Fragment fragment = new Fragment();
        assertEquals("<" + fragment + ">", StringUtils.concatFragment("<", fragment, ">"));
        // The last argument is the log tag, and the message is the first argument joined with the
        // fragment's string.
        StringUtils.v("shown ", fragment, "Tag");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Tag").get(0);
        assertEquals(Log.VERBOSE, item.type);
        assertEquals("shown " + fragment, item.msg);

        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        StringBuilder label = new StringBuilder("at");
        String text = StringUtils.appendExceptionLabel(view, label);
        // The label builder is appended to in place, and the returned text equals its final
        // contents.
        assertEquals(label.toString(), text);
        assertTrue(text, text.startsWith("at " + view.getClass().getName()) && text.contains(", adapter:null, layout:null, context:"));

        IObjectWrapper wrapper = new IObjectWrapper.Stub() {
        };
        Parcel parcel = Parcel.obtain();
        // The stub's binder is written into the parcel, and the position is rewound so that
        // readObjectWrapper reads it back from the start.
        parcel.writeStrongBinder(wrapper.asBinder());
        parcel.setDataPosition(0);
        assertSame(wrapper, StringUtils.readObjectWrapper(parcel));
        // Parcel.obtain handing back the same instance shows that readObjectWrapper returned the
        // parcel to the pool.
        assertSame(parcel, Parcel.obtain());

        RemoteException exception = StringUtils.create("failed", new IllegalStateException());
        // The message and cause passed in do not show up on the returned exception.
        assertNull(exception.getMessage());
        assertNull(exception.getCause());
    }
}
