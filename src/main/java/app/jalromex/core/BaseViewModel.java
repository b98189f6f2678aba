/*
 * Base Android view model that gives subclasses one LiveData for error text, one for data text,
 * and a cached thread pool that creates threads on demand for background work.
 */
package app.jalromex.core;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseViewModel extends AndroidViewModel {

    public final MutableLiveData<String> errorLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> dataLiveData = new MutableLiveData<>();
    public final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    public BaseViewModel(@NonNull Application application) {
        super(application);
    }
}
