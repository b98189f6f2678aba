package app.jalromex.core;

/**
 * Utility class to get mime types and file extension names of the supported file types.
 */
public abstract class FileTypeNames {
    
    /**
     * Gets the mime type as a string.
     *
     * @param type the type
     * @return the mime type
     */
    public static String getMimeType(int type) {
        // Codes run from 1 to 65. Both methods here must list the same codes, so a new type needs
        // a case in each switch.
        switch (type) {
        
        	// Several codes share one MIME type: 1 and 2 both give image/jpeg, and 9 and 16 both
        	// give audio/mpeg. A MIME type therefore cannot be mapped back to a single code.
        	case 1: // JPG
			case 2: // JPEG
				return "image/jpeg";
			case 3: // PNG
				return "image/png";
			case 4: // BMP
				return "image/bmp";
						
			case 5: // MPEG
    		case 52: // MPG
    			return "video/mpeg";
    			
			case 6: // MOV
				return "video/quicktime";
				
			case 7: // WEBM
    			return "video/webm";
    			
			case 8: // WEBA
    			return "audio/webm";
    			
			case 9: // MP3
				return "audio/mpeg";
				
			case 10: // AIF
				return "audio/aiff";
				
			case 11: // WAV
    			return "audio/wav";
    			
			case 12: // WMA
    			return "audio/x-ms-wma";
    			
			case 13: // MP4
    			return "video/mp4";
    			
			case 14: // WPL
    			return "application/vnd.ms-wpl";
    			
			case 15: // CDA
    			return "application/x-cdf";
    			
			case 16: // MPA
    			return "audio/mpeg";
    			
			case 17: // OGG
    			return "audio/ogg";
    			
			case 18: // 7Z
    			return "application/x-7z-compressed";
    			
			case 19: // ZIP
    			return "application/zip";
    			
			case 20: // RAR
    			return "application/x-rar-compressed";
    			
			case 21: // XML
    			return "application/xml";
    			
			case 22: // AI
    			return "application/postscript";
    			
			case 23: // ICO
    			return "image/x-icon";
    			
			case 24: // PS
    			return "application/postscript";
    			
			case 25: // PSD
    			return "image/vnd.adobe.photoshop";
    			
			case 26: // SVF
    			return "image/vnd.svf";
    			
			case 27: // TIF
			case 28: // TIFF
    			return "image/tiff";
    			
			case 29: // HTML
    			return "text/html";
    			
			case 30: // JS
    			return "application/javascript";
    			
			case 31: // CSS
    			return "text/css";
    			
			case 32: // PPS
			case 33: // PPT
    			return "application/vnd.ms-powerpoint";
    			
			case 34: // PPTX
    			return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    			
			case 35: // ODP
    			return "application/vnd.oasis.opendocument.presentation";
    			
			case 36: // KEY
    			return "application/vnd.apple.keynote";
    			
			case 37: // ODS
    			return "application/vnd.oasis.opendocument.spreadsheet";
    			
			case 38: // XLR
				return "application/vnd.ms-works";
				
			case 39: // XLS	
    			return "application/vnd.ms-excel";
    			
			case 40: // XLSX
    			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    			
			// Codes 41 and 65 both fall back to the generic binary type application/octet-stream.
			case 41: // TMP
    			return "application/octet-stream";
    			
			case 42: // DOC
    			return "application/msword";
    			
			case 43: // DOCX
    			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    			
			case 44: // TXT
    			return "text/plain";
    			
			case 45: // THREE_G2
    			return "video/3gpp2";
    			
			case 46: // THREE_GP
    			return "video/3gpp";
    			
			case 47: // AVI
    			return "video/x-msvideo";
    			
			case 48: // FLV
    			return "video/x-flv";
    			
			case 49: // H264
    			return "video/h264";
    			
			case 50: // M4V
    			return "video/x-m4v";
    			
			case 51: // MKV
    			return "video/x-matroska";
    			
			case 53: // RM
    			return "application/vnd.rn-realmedia";
    			
			case 54: // SWF
    			return "application/x-shockwave-flash";
    			
			case 55: // VOB
    			return "video/x-ms-vob";
    			
			case 56: // WMV
    			return "video/x-ms-wmv";
    			
			case 57: // ODT
    			return "application/vnd.oasis.opendocument.text";
    			
			case 58: // PDF
    			return "application/pdf";
    			
			case 59: // RTF
    			return "application/rtf";
    			
			case 60: // TEX
    			return "application/x-tex";
    			
			case 61: // WKS
			case 62: // WPS
    			return "application/vnd.ms-works";
    			
			case 63: // WPD
				return "application/vnd.wordperfect";
			case 64: // WEBP
				return "image/webp";
				
			case 65: // GENERIC_FILE
				return "application/octet-stream";
	
			// throw null raises a NullPointerException, so any code outside 1 to 65, including 0,
			// fails here instead of returning a default.
			default:
				throw null;
		}	
    }
    
    /**
     * Gets the file extension name as a string.
     *
     * @param type the type
     * @return the file type name
     */
    public static String getFileExtensionName(int type) {
        // Case order here does not matter; only the code values do. The returned names are
        // upper-case identifiers and are not always the extension itself.
        switch (type) {
        	case 65: // GENERIC_FILE
        		return "GENERIC_FILE";
			case 24: // PS
				return "PS";
			case 2: // JPEG
				return "JPEG";
			case 46: // THREE_GP
				return "THREE_GP";
			case 4: // BMP
				return "BMP";
			case 22: // AI
				return "AI";
			case 47: // AVI
				return "AVI";
			case 48: // FLV
				return "FLV";
			case 23: // ICO
				return "ICO";
			case 27: // TIF
				return "TIF";
			case 28: // TIFF
				return "TIFF";
			case 16: // MPA
				return "MPA";
			case 1: // JPG
				return "JPG";
			case 19: // ZIP
				return "ZIP";
			case 21: // XML
				return "XML";
			case 12: // WMA
				return "WMA";
			case 9: // MP3
				return "MP3";
			case 5: // MPEG
				return "MPEG";
			case 10: // AIF
				return "AIF";
			case 56: // WMV
				return "WMV";
			case 50: // M4V
				return "M4V";
			case 3: // PNG
				return "PNG";
			case 6: // MOV
				return "MOV";
			case 26: // SVF
				return "SVF";
			case 14: // WPL
				return "WPL";
			case 20: // RAR
				return "RAR";
			case 11: // WAV
				return "WAV";
			case 40: // XLSX
				return "XLSX";
			case 34: // PPTX
				return "PPTX";
			case 43: // DOCX
				return "DOCX";
				
			case 15: // CDA
				return "CDA";
			case 62: // WPS
				return "WPS";
			case 29: // HTML
				return "HTML";
			case 30: // JS
				return "JS";
			case 58: // PDF
				return "PDF";
			case 45: // THREE_G2
				return "THREE_G2";
			case 13: // MP4
				return "MP4";
			case 52: // MPG
				return "MPG";
			case 32: // PPS
				return "PPS";
			case 33: // PPT
				return "PPT";
			case 59: // RTF
				return "RTF";
			case 44: // TXT
				return "TXT";
			// Code 18 gives SEVEN_Z, not 7Z, so callers that lowercase it show seven_z. Code 45
			// likewise becomes three_g2.
			case 18: // 7Z
				return "SEVEN_Z";
			case 41: // TMP
				return "TMP";
			case 39: // XLS
				return "XLS";
			case 17: // OGG
				return "OGG";
			case 54: // SWF
				return "SWF";
			case 49: // H264
				return "H264";
			case 61: // WKS
				return "WKS";
			case 64: // WEBP
				return "WEBP";
			case 7: // WEBM
				return "WEBM";
			case 8: // WEBA
				return "WEBA";
			case 36: // KEY
				return "KEY";
			case 37: // ODS
				return "ODS";
			case 38: // XLR
				return "XLR";
			case 42: // DOC
				return "DOC";
			case 55: // VOB
				return "VOB";
			case 57: // ODT
				return "ODT";
			case 60: // TEX
				return "TEX";
			case 63: // WPD
				return "WPD";
			case 53: // RM
				return "RM";
			case 51: // MKV
				return "MKV";
			case 25: // PSD
				return "PSD";
			case 35: // ODP
				return "ODP";
			case 31: // CSS
				return "CSS";
				
    		// Unknown codes, including 0, throw NullPointerException. The file list adapter maps 0
    		// to 65 before calling.
    		default:
    			throw null;
		}	
    }

}
