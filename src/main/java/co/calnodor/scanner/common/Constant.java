/*
 * Integer codes for permission requests and activity results, plus one string key, shared across
 * screens.
 */
package co.calnodor.scanner.common;

public class Constant {

    public static final String NATIVE_PIX = "pix_pointer";

    /**
     * Permission request codes run from 100 to 104; the settings-screen code 1228 sits apart from
     * them.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 100;
    public static final int REQUEST_STORAGE_PERMISSION = 101;
    public static final int REQUEST_CHANGE_HOTSPOT_PERMISSION = 102;
    public static final int REQUEST_LOCATION_PERMISSION = 103;
    public static final int REQUEST_ONLY_STORAGE_PERMISSION = 104;
    public static final int REQUEST_PERMISSION_SETTING = 1228;

    public static final int RESULT_LOAD_IMAGE = 1008, RESULT_CODE_ERROR = 5;


    //Request codes for activities
    public static final int REQUEST_OCR = 1001, REQUEST_PREVIEW = 1000,  REQUEST_CROP = 1002,
            REQUEST_CAMERA_PHOTO = 1003, REQUEST_GRID_PHOTO = 1004, REQUEST_FOLDER = 1005, REQUEST_GRID_ACTIVITY = 1006, REQUEST_EDIT_ACTIVITY = 1007, REQUEST_EFFECT = 1009, REQUEST_SCAN = 1010;

    /**
     * Activity codes from 1000 to 1017 differ from each other and from the permission codes, so
     * one result handler can tell them apart; 1012 is not assigned.
     */
    public static final int REQUEST_AREA = 1011,
            REQUEST_SCAN_RESULT = 1013,
            REQUEST_SELECT = 1014, REQUEST_EDIT = 1015,
            REQUEST_LANGUAGE = 1016, REQUEST_SHARE_DOC = 1017;
}
