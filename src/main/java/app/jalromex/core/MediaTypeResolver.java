/*
 * Maps a file extension string to a numeric media type id. It walks the ids that
 * AudioDeviceMapper.values(64) yields, turns each id into its extension name through the switch,
 * and compares that name with the input. The result is the matching id, or 0 when nothing matches.
 */
package app.jalromex.core;

public abstract class MediaTypeResolver {
    /**
     * Matching is exact apart from letter case, so the input must be the bare extension: "png"
     * returns 3, but ".png", " png" or "image.png" match no name and return 0.
     */
    public static int findExtensionIndex(String extension) {
        // Ids are checked in the order AudioDeviceMapper.values yields them, and the first match wins. Every
        // id it yields must have a case below.
        for (int type : AudioDeviceMapper.values(64)) {
            // Every case assigns this and the default throws, so it is always assigned by the time
            // of the comparison below.
            String extensionName;
            switch (type) {
                // Ids 1 to 4 are still-image formats. From id 5 onward, video, audio, archive,
                // web, office and text extensions are mixed with no grouping by range; webp, for
                // example, is 64 and ico is 23.
                case 1:
                    extensionName = "jpg";
                    break;

                // Near-duplicate spellings get separate ids: jpg is 1 and jpeg is 2, tif is 27 and
                // tiff is 28, mpeg is 5 and mpg is 52. An input returns only the id of its own
                // spelling.
                case 2:
                    extensionName = "jpeg";
                    break;

                case 3:
                    extensionName = "png";
                    break;

                case 4:
                    extensionName = "bmp";
                    break;

                case 5:
                    extensionName = "mpeg";
                    break;

                case 6:
                    extensionName = "mov";
                    break;

                case 7:
                    extensionName = "webm";
                    break;

                case 8:
                    extensionName = "weba";
                    break;

                case 9:
                    extensionName = "mp3";
                    break;

                case 10:
                    extensionName = "aif";
                    break;

                case 11:
                    extensionName = "wav";
                    break;

                case 12:
                    extensionName = "wma";
                    break;

                case 13:
                    extensionName = "mp4";
                    break;

                case 14:
                    extensionName = "wpl";
                    break;

                case 15:
                    extensionName = "cda";
                    break;

                case 16:
                    extensionName = "mpa";
                    break;

                case 17:
                    extensionName = "ogg";
                    break;

                case 18:
                    extensionName = "7z";
                    break;

                // Archive extensions sit together here: 7z is 18, zip is 19 and rar is 20.
                case 19:
                    extensionName = "zip";
                    break;

                case 20:
                    extensionName = "rar";
                    break;

                case 21:
                    extensionName = "xml";
                    break;

                case 22:
                    extensionName = "ai";
                    break;

                case 23:
                    extensionName = "ico";
                    break;

                case 24:
                    extensionName = "ps";
                    break;

                case 25:
                    extensionName = "psd";
                    break;

                case 26:
                    extensionName = "svf";
                    break;

                case 27:
                    extensionName = "tif";
                    break;

                case 28:
                    extensionName = "tiff";
                    break;

                case 29:
                    extensionName = "html";
                    break;

                case 30:
                    extensionName = "js";
                    break;

                case 31:
                    extensionName = "css";
                    break;

                case 32:
                    extensionName = "pps";
                    break;

                case 33:
                    extensionName = "ppt";
                    break;

                case 34:
                    extensionName = "pptx";
                    break;

                case 35:
                    extensionName = "odp";
                    break;

                case 36:
                    extensionName = "key";
                    break;

                case 37:
                    extensionName = "ods";
                    break;

                case 38:
                    extensionName = "xlr";
                    break;

                case 39:
                    extensionName = "xls";
                    break;

                case 40:
                    extensionName = "xlsx";
                    break;

                case 41:
                    extensionName = "tmp";
                    break;

                case 42:
                    extensionName = "doc";
                    break;

                case 43:
                    extensionName = "docx";
                    break;

                case 44:
                    extensionName = "txt";
                    break;

                case 45:
                    extensionName = "3g2";
                    break;

                case 46:
                    extensionName = "3gp";
                    break;

                case 47:
                    extensionName = "avi";
                    break;

                case 48:
                    extensionName = "flv";
                    break;

                case 49:
                    extensionName = "h264";
                    break;

                case 50:
                    extensionName = "m4v";
                    break;

                case 51:
                    extensionName = "mkv";
                    break;

                case 52:
                    extensionName = "mpg";
                    break;

                case 53:
                    extensionName = "rm";
                    break;

                case 54:
                    extensionName = "swf";
                    break;

                case 55:
                    extensionName = "vob";
                    break;

                case 56:
                    extensionName = "wmv";
                    break;

                case 57:
                    extensionName = "odt";
                    break;

                case 58:
                    extensionName = "pdf";
                    break;

                case 59:
                    extensionName = "rtf";
                    break;

                case 60:
                    extensionName = "tex";
                    break;

                case 61:
                    extensionName = "wks";
                    break;

                case 62:
                    extensionName = "wps";
                    break;

                case 63:
                    extensionName = "wpd";
                    break;

                // 64 is the highest id with a name, the same number that is passed to
                // AudioDeviceMapper.values above.
                case 64:
                    extensionName = "webp";
                    break;

                default:
                    throw null;
            }
            // equalsIgnoreCase ignores letter case, so "MP3" or "Mp3" both meet "mp3" and return
            // 9. It returns false for a null argument, so null never matches.
            if (extensionName.equalsIgnoreCase(extension)) {
                return type;
            }
        }
        // Reached only when no name equals the input, which includes null or empty input. No case
        // uses 0, so this result cannot be confused with a real id.
        return 0;
    }
}
