/*
 * Holds a single observable WebEvent result that observers can watch; it starts with no value
 * until something is set or posted.
 */
package ui.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import events.WebEvent;

import org.jetbrains.annotations.NotNull;

public final class ResultViewModel extends ViewModel {
    @NotNull
    public final MutableLiveData<WebEvent> result = new MutableLiveData<>();
}
