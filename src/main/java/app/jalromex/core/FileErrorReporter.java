/*
 * Sends file errors to the FileViewModel's LiveData so observers can react off the main thread.
 */
package app.jalromex.core;

import io.jalromex.R;

public final class FileErrorReporter {
   private static final String TAG = "FileViewModel";

   public final FileViewModel viewModel;
   public FileErrorReporter(FileViewModel vm) { this.viewModel = vm; }

   /**
    * Posts the message and the failed item as two separate values; an observer of one is not
    * guaranteed to see the other in the same pass.
    */
   public void reportError(ChatMessage file, String error) {
      LogHelper.logError("onError: ", error, TAG);
      viewModel.errorMessage.postValue(error);
      viewModel.failedItem.postValue(file);
   }

   /**
    * The error text is only logged. The UI gets a generic localized unknown-error string through
    * dataLiveData instead.
    */
   public void reportTransientError(String error1) {
      String error = error1;
      LogHelper.logError("onTransientError: ", error, TAG);
      viewModel.dataLiveData.postValue(
              LocaleManager.getInstance().getLocalizedResources(viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error)
      );
   }
}
