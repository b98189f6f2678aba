package app.jalromex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chunked upload of a chat file: the file goes out in chunkSize pieces, one PUT each, in order,
 * to the media record; a refused chunk stops the upload; an empty file is refused before any
 * request.
 */
@RunWith(RobolectricTestRunner.class)
public class ChunkUploaderTest {
    private MockWebServer server;
    private Application context;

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
        user.name = "Ana";
        user.surname = "Lopez";
        CurrentUserHolder.currentUser = user;
        ChatManager.chatViewModel = new ChatErrorHandler(new ChatListViewModel(context));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        EndpointPreferences.mobileServiceEndpoint = null;
        CurrentUserHolder.currentUser = null;
        ChatManager.chatViewModel = null;
        TokenStorage.authToken = null;
        SessionConfig.useModule = 0;
    }

    private AttachmentFile fileOf(byte[] bytes) throws Exception {
        File file = new File(context.getFilesDir(), "photo.png");
        Files.write(file.toPath(), bytes);
        // category 1 (image), content type 3 (PNG)
        return new AttachmentFile("photo.png", 1, 3, "uid-1", null, false, file.getPath());
    }

    @Test
    public void fileIsSentInOrderedChunksAndTheMessageStarts() throws Exception {
        byte[] bytes = new byte[2500];
        new Random(7).nextBytes(bytes);
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(200).setBody("{}"));
        }
        ChatUploadListener listener = new ChatUploadListener(ChatManager.getInstance(), context);

        ApiResponse response = ChunkUploader.uploadFile(context, fileOf(bytes), listener, 900L, 41L, 1000);

        assertTrue(response.successful);
        assertEquals("41", response.responseBody);
        assertEquals(3, server.getRequestCount());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
            assertEquals("PUT", request.getMethod());
            assertEquals("/rest/api/v1/media-records/record/900", request.getPath());
            assertEquals("Bearer token-1", request.getHeader("Authorization"));
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            assertEquals(i, body.getInt("chunkId"));
            assertEquals(3 - i, body.getInt("remainingChunkCount"));
            assertEquals(41L, body.getLong("appointmentBinaryId"));
            assertEquals("image/png", body.getString("contentType"));
            assertEquals("IMAGE", body.getString("fileType"));
            assertEquals("photo.png", body.getString("contentName"));
            sent.write(Base64.getDecoder().decode(body.getString("chunk")));
        }
        assertArrayEquals(bytes, sent.toByteArray());

        // The file message the listener built reaches the chat list at the start of the upload.
        shadowOf(Looper.getMainLooper()).idle();
        ChatMessage started = ChatManager.chatViewModel.viewModel.newMessage.getValue();
        assertNotNull(started);
        assertEquals("file", started.messageType);
        assertEquals(Long.valueOf(41L), started.binaryFileId);
        assertEquals(Long.valueOf(77L), started.appointmentId);
        assertEquals("photo.png", started.binaryFile.fileName);
        // The last accepted chunk's progress: chunk 2 with itself still counted as remaining.
        assertEquals(2, started.downloadHandle.percentRead);
        assertEquals(1, started.downloadHandle.percentRemaining);
    }

    @Test
    public void refusedChunkStopsTheUpload() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200).setBody("{}"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("disk full"));

        ApiResponse response = ChunkUploader.uploadFile(context, fileOf(new byte[2500]), null, 900L, 41L, 1000);

        assertFalse(response.successful);
        assertEquals(500, response.statusCode);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void emptyFileIsRefusedBeforeAnyRequest() throws Exception {
        ApiResponse response = ChunkUploader.uploadFile(context, fileOf(new byte[0]), null, 900L, 41L, 1000);

        assertFalse(response.successful);
        assertEquals(0, server.getRequestCount());
    }
}
