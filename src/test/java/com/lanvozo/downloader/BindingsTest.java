/*
 * Inflates each generated view binding with the app theme and checks that its root and every view
 * field are non-null, so a layout that fails to inflate or loses a view is caught. Fields are
 * found by reflection, so views added to a layout are covered without changes here. Only new
 * layouts need adding to the list.
 */
package com.lanvozo.downloader;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.viewbinding.ViewBinding;

import com.lanvozo.downloader.databinding.ActivityWebviewBinding;
import com.lanvozo.downloader.databinding.DialogContextMenuBinding;
import com.lanvozo.downloader.databinding.DialogDownloadCompleteBinding;
import com.lanvozo.downloader.databinding.DialogLoadingBinding;
import com.lanvozo.downloader.databinding.DialogSearchSuggestionsBinding;
import com.lanvozo.downloader.databinding.DialogTextSelectionBinding;
import com.lanvozo.downloader.databinding.DialogTtsSettingsBinding;
import com.lanvozo.downloader.databinding.DialogWebsiteSafetyBinding;
import com.lanvozo.downloader.databinding.ItemDownloadBinding;
import com.lanvozo.downloader.databinding.ItemPropertyBinding;
import com.lanvozo.downloader.databinding.ItemSettingsBinding;
import com.lanvozo.downloader.databinding.ItemSettingsHeaderBinding;
import com.lanvozo.downloader.databinding.LoadingOverlayBinding;
import com.lanvozo.downloader.databinding.MapBinding;
import com.lanvozo.downloader.databinding.MapstoreBinding;
import com.lanvozo.downloader.databinding.SpinnerItemBinding;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every view binding inflates its layout and finds each of its views, of its declared type. */
@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    @Test
    public void everyBindingInflatesItsLayoutWithAllItsViews() throws Exception {
        // Wrapping the application in the app theme lets theme attributes referenced by the
        // layouts resolve during inflation.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // Every inflate call runs while this array is built, so a layout that throws while
        // inflating fails the test before any field is checked.
        ViewBinding[] bindings = {
                ActivityWebviewBinding.inflate(inflater), DialogContextMenuBinding.inflate(inflater),
                DialogDownloadCompleteBinding.inflate(inflater), DialogLoadingBinding.inflate(inflater),
                DialogSearchSuggestionsBinding.inflate(inflater), DialogTextSelectionBinding.inflate(inflater),
                DialogTtsSettingsBinding.inflate(inflater), DialogWebsiteSafetyBinding.inflate(inflater),
                ItemDownloadBinding.inflate(inflater), ItemPropertyBinding.inflate(inflater),
                ItemSettingsBinding.inflate(inflater), ItemSettingsHeaderBinding.inflate(inflater),
                LoadingOverlayBinding.inflate(inflater), MapBinding.inflate(inflater),
                MapstoreBinding.inflate(inflater), SpinnerItemBinding.inflate(inflater)};
        for (ViewBinding binding : bindings) {
            assertNotNull(binding.getRoot());
            // getFields returns only public fields, which here are the view references. Static
            // fields belong to no instance and are skipped. A view missing from the inflated
            // layout leaves its field null, and the failure message names it, for example
            // ItemDownloadBinding.fileIcon.
            for (Field view : binding.getClass().getFields()) {
                if (!Modifier.isStatic(view.getModifiers())) {
                    assertNotNull(binding.getClass().getSimpleName() + "." + view.getName(), view.get(binding));
                }
            }
        }
    }
}
