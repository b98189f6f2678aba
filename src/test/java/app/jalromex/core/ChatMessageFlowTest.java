package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.jalromex.R;

/**
 * Chat messages reaching the lists: a text and a file message from the signalling server, and the
 * history loaded over REST.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageFlowTest {
    private MockWebServer server;
    private Application context;
    private ChatListViewModel chatViewModel;
    private FileViewModel fileViewModel;
    private final List<Integer> unreadCounts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        context = RuntimeEnvironment.getApplication();
        EndpointPreferences.setMobileServiceEndpoint(context, server.url("/").toString().replaceAll("/$", ""));
        SessionConfig.useModule = 1;
        TokenStorage.setAuthToken(context, "token-1");
        User user = new User();
        user.appointmentId = 77L;
        user.participantId = 5L;
        CurrentUserHolder.currentUser = user;
        chatViewModel = new ChatListViewModel(context);
        fileViewModel = new FileViewModel(context);
        ChatManager.chatViewModel = chatViewModel.errorHandler;
        ChatManager.fileViewModel = fileViewModel.errorReporter;
        ChatManager.retryCount = 0;
        ChatManager.getInstance().chatState = unreadCounts::add;
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        EndpointPreferences.mobileServiceEndpoint = null;
        CurrentUserHolder.currentUser = null;
        ChatManager.chatViewModel = null;
        ChatManager.fileViewModel = null;
        ChatManager.getInstance().chatState = null;
        TokenStorage.authToken = null;
        SessionConfig.useModule = 0;
    }

    private static JSONObject fromOther(String type) throws Exception {
        return new JSONObject()
                .put("messageType", type)
                .put("senderType", "AGENT")
                .put("participantId", 9)
                .put("fromUser", new JSONObject().put("firstName", "Bob").put("fullName", "Bob Stone").put("participantId", 9));
    }

    @Test
    public void textMessageReachesTheChatOnly() throws Exception {
        new ChatMessageHandler(context).onJsonReceived(fromOther("text").put("message", "hello"));
        shadowOf(Looper.getMainLooper()).idle();

        ChatMessage message = chatViewModel.newMessage.getValue();
        assertNotNull(message);
        assertEquals("hello", message.message);
        assertEquals("Bob", message.fromUserFirstName);
        assertEquals("Stone", message.fromUserLastName);
        assertEquals(2, ChatManager.senderTypeOf(message));
        assertNull(fileViewModel.progressState.getValue());
        assertEquals(List.of(1), unreadCounts);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void fileMessageGetsItsFileAndReachesChatAndFiles() throws Exception {
        server.enqueue(new MockResponse().setBody(new JSONObject()
                .put("contentType", "application/pdf")
                .put("fileName", "report.pdf")
                .put("blobName", "b-12.pdf")
                .put("fileType", "DOCUMENT").toString()));

        new ChatMessageHandler(context).onJsonReceived(fromOther("file").put("binaryFileId", 12));
        shadowOf(Looper.getMainLooper()).idle();

        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("/rest/api/fileService/withoutDownload/12", request.getPath());
        ChatMessage message = chatViewModel.newMessage.getValue();
        assertNotNull(message);
        assertEquals("report.pdf", message.binaryFile.fileName);
        assertEquals("b-12.pdf", message.binaryFile.blobName);
        assertEquals("application/pdf", FileTypeNames.getMimeType(message.binaryFile.contentType));
        assertEquals(4, message.binaryFile.fileType);
        assertEquals(message, fileViewModel.progressState.getValue());
    }

    @Test
    public void historyIsLoadedIntoTheListSkippingBadEntries() throws Exception {
        JSONArray history = new JSONArray()
                .put(new JSONObject().put("messageType", "text").put("message", "first").put("participantId", 5))
                .put("not a message")
                .put(new JSONObject().put("messageType", "file").put("binaryFileId", 3)
                        .put("binaryFileDto", new JSONObject().put("fileName", "a.png").put("contentType", "image/png").put("fileType", "IMAGE")));
        server.enqueue(new MockResponse().setBody(history.toString()));

        chatViewModel.loadChats();
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/rest/api/chatMessageService/appointment/77", request.getPath());
        long end = System.currentTimeMillis() + 5000;
        while (chatViewModel.chatList.getValue() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<ChatMessage> list = chatViewModel.chatList.getValue();
        assertNotNull(list);
        assertEquals(2, list.size());
        assertEquals("first", list.get(0).message);
        assertEquals(1, ChatManager.senderTypeOf(list.get(0)));
        assertEquals(3, list.get(1).binaryFile.contentType);
        assertEquals(1, list.get(1).binaryFile.fileType);
        assertEquals(true, chatViewModel.downloadProgressLiveData.getValue().successful);
    }

    @Test
    public void historyFileWithoutBlobNameOffersItsDownload() throws Exception {
        ChatMessage message = ChatMessage.fromJson(new JSONObject().put("messageType", "file").put("binaryFileId", 3)
                .put("binaryFileDto", new JSONObject().put("fileName", "a.png").put("contentType", "image/png").put("fileType", "IMAGE")));
        ChatMessageListAdapter adapter = new ChatMessageListAdapter(context, new ArrayList<>(List.of(message)), new ArrayList<>());

        FrameLayout list = new FrameLayout(context);
        View row = adapter.getView(0, null, list);
        list.addView(row);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        TextView button = row.findViewById(R.id.button_file_action);
        assertEquals(context.getString(R.string.jalromex_download), button.getText().toString());
    }
}
