package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.jalromex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The file picked for upload: an unsupported extension is refused with its message before any
 * request, a supported one gets its category and content type from the extension.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaUploadManagerTest {

    @Test
    public void unsupportedExtensionIsRefused() throws Exception {
        try {
            MediaUploadManager.createAstFile("setup.exe", "/tmp/setup.exe", false);
            fail("an .exe file must be refused");
        } catch (RenameException e) {
            assertEquals(R.string.jalromex_file_extension_not_supported, e.errorCode);
        }
    }

    @Test
    public void supportedExtensionGetsCategoryAndContentType() throws Exception {
        AttachmentFile photo = MediaUploadManager.createAstFile("holiday.JPG", "/tmp/holiday.JPG", true);
        assertEquals(1, photo.fileType);
        assertEquals("image/jpeg", FileTypeNames.getMimeType(photo.contentType));
        assertEquals("IMAGE", FileTypes.nameOf(photo.fileType));

        AttachmentFile document = MediaUploadManager.createAstFile("report.pdf", "/tmp/report.pdf", false);
        assertEquals(4, document.fileType);
        assertEquals("application/pdf", FileTypeNames.getMimeType(document.contentType));
    }
}
