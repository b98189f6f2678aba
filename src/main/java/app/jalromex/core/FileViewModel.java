/*
 * Loads chat messages and splits the file messages into two LiveData lists, one for the user's own
 * files and one for other senders, newest first. loadFiles starts the fetch on the shared
 * background executor and onFilesLoaded handles the outcome. Errors go to errorMessage, and a
 * FileErrorReporter bound to this model posts per-item and transient errors into the same fields.
 */
package app.jalromex.core;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FileViewModel extends BaseViewModel {
   /**
    * files and otherFiles receive List<ChatMessage>.
    */
   public final MutableLiveData<List<ChatMessage>> files = new MutableLiveData<>();
   public final MutableLiveData<List<ChatMessage>> otherFiles = new MutableLiveData<>();
   public final MutableLiveData<ChatMessage> progressState = new MutableLiveData<>();
   public final MutableLiveData<String> errorMessage = new MutableLiveData<>();
   public final MutableLiveData<ChatMessage> statusUpdate = new MutableLiveData<>();
   public final MutableLiveData<ChatMessage> refreshTrigger = new MutableLiveData<>();
   public final MutableLiveData<ChatMessage> failedItem = new MutableLiveData<>();
   public final MutableLiveData<ApiResponse> selectionState = new MutableLiveData<>();

   public final FileErrorReporter errorReporter = new FileErrorReporter(this);

   public FileViewModel(Application application) {
      super(application);
   }

   /**
    * The fetch runs on backgroundExecutor and onFilesLoaded runs when its future finishes, either
    * with the list or with an error.
    */
   public void loadFiles() {
      ChatManager.getInstance()
            .fetchChatMessages(this.getApplication().getApplicationContext(), backgroundExecutor)
            .whenComplete(this::onFilesLoaded);
   }

   /**
    * On failure only errorMessage is posted; files and otherFiles keep their previous values.
    */
   public void onFilesLoaded(List items, Throwable err) {
      if (err != null) {
         this.errorMessage.postValue(err.getMessage());
         return;
      }

      final List ownMessages = new ArrayList<>();
      final List otherMessages = new ArrayList<>();

      for (ChatMessage item : (List<ChatMessage>) items) {
         // Only messages whose type is exactly "file" are kept, so a null type is skipped without
         // throwing.
         if (!"file".equals(item.messageType)) {
            continue;
         }
         // A sender type of 1 puts the message in the own list; every other value, including
         // unknown ones, goes to the other list.
         if (ChatManager.getInstance().senderTypeOf(item) == 1) {
            ownMessages.add(item);
         } else {
            otherMessages.add(item);
         }
      }

      // Reverses the fetched order, for example [a, b, c] becomes [c, b, a].
      Collections.reverse(ownMessages);
      Collections.reverse(otherMessages);

      // postValue is used because this can run on a background thread; LiveData delivers the value
      // on the main thread.
      this.files.postValue(ownMessages);
      this.otherFiles.postValue(otherMessages);
   }

}
