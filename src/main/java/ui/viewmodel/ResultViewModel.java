package ui.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import model.ResultData;

import org.jetbrains.annotations.NotNull;

public final class ResultViewModel extends ViewModel {
    /**
     * The field is final, so observers always attach to this one LiveData instance.
     */
    @NotNull
    public final MutableLiveData<ResultData> result = new MutableLiveData<>();
}
