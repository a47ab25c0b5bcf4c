package com.fenrozo.epx.scanning.api;

import com.fenrozo.epx.scanning.internal.ScanErrorImpl;
import com.fenrozo.epx.scanning.internal.SettingGroupImpl;
import com.fenrozo.epx.scanning.internal.SettingImpl;
import com.fenrozo.epx.scanning.internal.SymbologyImpl;

import java.util.List;

/**
 * Constants for the scanner service: setting types, settings, errors,
 * setting groups and symbologies.
 */
public interface Constants {

    /**
     * Setting types supported by the scanner service
     */
    public interface Types {
        /**
         * The long values are the stable identifiers from Customizable.getId(), which the
         * interface says are not localized. Keep each one fixed and unique, because the names and
         * descriptions beside them may be customized or translated.
         */
        Setting.Type BOOLEAN = new SettingImpl.TypeImpl(8712265907273513031L,
                "BOOLEAN", Boolean.class, "Boolean");
        /**
         * The CHOICE values are held as Integer, so a Choice setting stores the selected value,
         * such as 0 or 1 for CAPTURE_MODE, and not its label.
         */
        Setting.Type CHOICE = new SettingImpl.TypeImpl(6736101596987485842L,
                "CHOICE", Integer.class, "Choice");
        /**
         * Integer-valued setting; SCAN_TIMEOUT uses this type and is in milliseconds.
         */
        Setting.Type INTEGER = new SettingImpl.TypeImpl(4944497752941773931L,
                "INTEGER", Integer.class, "Integer");
        /**
         * Because the value class is List, this type gives no element type, so callers must know
         * what the list holds.
         */
        Setting.Type LIST = new SettingImpl.TypeImpl(7725509722541090523L,
                "LIST", List.class, "List");
        /**
         * Long-valued setting; DEFAULT_SCANNER uses it, matching the long returned by
         * ScannerInfo.getId().
         */
        Setting.Type LONG = new SettingImpl.TypeImpl(4863202799300368317L,
                "LONG", Long.class, "Long");
        /**
         * Free-text setting. Device identity fields, PREFIX, SUFFIX and URI use it.
         */
        Setting.Type STRING = new SettingImpl.TypeImpl(1767699074073429032L,
                "STRING", String.class, "String");
        /**
         * RANGE values are Integer, matching the int bounds returned by Setting.Range.getMin() and
         * getMax().
         */
        Setting.Type RANGE = new SettingImpl.TypeImpl(-4984461881340925542L,
                "RANGE", Integer.class, "Range");
    }

    /**
     * Named settings supported by the scanner service
     */
    public interface Settings {
        /** Enable */
        Setting ENABLE = new SettingImpl(-5329221901309913391L, "ENABLE",
                "Enable", Types.BOOLEAN);
        /** Start Scan (if applicable) */
        Setting START_SCAN = new SettingImpl(7045158040437321251L, "START_SCAN",
                "Start Scan", Types.BOOLEAN);
        /** Scan Timeout (in ms) */
        Setting SCAN_TIMEOUT = new SettingImpl(-7544167817691763605L,
                "SCAN_TIMEOUT", "Scan Timeout (ms)", Types.INTEGER);
        /** Manufacturer that built the scan device */
        Setting MANUFACTURER = new SettingImpl(8396707286542602774L,
                "MANUFACTURER", "Manufacturer", "Manufacturer", Types.STRING);
        /** Model Number of the scan device */
        Setting MODEL_NUMBER = new SettingImpl(-8716333710082144550L,
                "MODEL_NUMBER", "Model Number", "Model", Types.STRING);
        /** Product Name of the scan device */
        Setting PRODUCT_NAME = new SettingImpl(-8196110325722657685L,
                "PRODUCT_NAME", "Product Name", "Product", Types.STRING);
        /** Scan Device's Serial Number (if applicable) */
        Setting SERIAL_NUMBER = new SettingImpl(-2873416586689313066L,
                "SERIAL_NUMBER", "Serial Number", "Serial #", Types.STRING);
        /** Capture mode: barcode or image */
        Setting.Choice CAPTURE_MODE = new SettingImpl.ChoiceImpl(
                1451815057779429477L, "CAPTURE_MODE", "Capture Mode",
                "Capture Mode", "Barcode", 0, "Image", 1);
        /** URI to share the information */
        Setting URI = new SettingImpl(-20199125551137401L, "URI", "URI",
                Types.STRING);
        /** Use a beep coming from the device's speaker */
        Setting USE_HARDWARE_BEEP = new SettingImpl(2719725760063097537L,
                "USE_HARDWARE_BEEP", "Hardware Beep",
                Types.BOOLEAN);
        /**
         * Data to be prepended to scans. This may be specified by the Scanner
         * Service, client, or both.
         */
        Setting PREFIX = new SettingImpl(-3762275257727320671L, "PREFIX",
                "Prefix", Types.STRING);
        /**
         * Data to be appended to scans. This may be specified by the Scanner
         * Service, client, or both.
         */
        Setting SUFFIX = new SettingImpl(8484153585228441095L, "SUFFIX",
                "Suffix", Types.STRING);
        /**
         * Convert UPC-E bar code to UPC-A (i.e. expand)
         */
        Setting CONVERT_TO_UPCA = new SettingImpl(3933735103392750043L,
                "CONVERT_TO_UPCA", "Convert To UPC-A",
                Types.BOOLEAN);
        /**
         * Convert UPC-A or UPC-E bar code to EAN-13 (i.e. expand)
         */
        Setting CONVERT_TO_EAN13 = new SettingImpl(-4301790369704579380L,
                "CONVERT_TO_EAN13", "Convert To EAN-13",
                "Convert To EAN-13", Types.BOOLEAN);
        /**
         * Send check digit for upc-a or upc-e bar code
         */
        Setting SEND_CHECK_DIGIT = new SettingImpl(-5515360257897372979L,
                "SEND_CHECK_DIGIT", "Transmit Check Digit",
                Types.BOOLEAN);
        /**
         * Send leading zero for upc-a bar code
         */
        Setting SEND_LEADING_ZERO = new SettingImpl(-1379979253241266975L,
                "SEND_LEADING_ZERO", "Transmit Leading Zero",
                "Send Leading Zero", Types.BOOLEAN);
        /**
         * For UPC-E bar code, specify if the check digit is to be verified or
         * not.
         */
        Setting VERIFY_CHECK_DIGIT = new SettingImpl(3641838639458934890L,
                "VERIFY_CHECK_DIGIT", "Verify Check Digit",
                Types.BOOLEAN);
        /**
         * For UPC-E bar code, specify if the number system is to be sent.
         */
        Setting SEND_NUMBER_SYSTEM = new SettingImpl(1648399793413201627L,
                "SEND_NUMBER_SYSTEM", "Transmit Number System",
                Types.BOOLEAN);
        /**
         * Specify if the start/stop characters are to be sent.
         */
        Setting SEND_START_STOP = new SettingImpl(-3618535005460561696L,
                "SEND_START_STOP", "Transmit Start/Stop Characters",
                "Send Start/Stop Chars", Types.BOOLEAN);
        /**
         * Specify if the full ASCII code set is to be enabled.
         */
        Setting FULL_ASCII_MODE = new SettingImpl(-192159564369358907L,
                "FULL_ASCII_MODE", "Full ASCII Mode",
                Types.BOOLEAN);
        /**
         * Sets the default scanner.
         */
        Setting DEFAULT_SCANNER = new SettingImpl(-5370417776479633889L,
                "DEFAULT_SCANNER", "Default Scanner",
                Types.LONG);
    }

    /**
     * The Scanner Service can receive errors when manipulating scanners. Each
     * of these errors are enumerated in this interface to tell the calling app
     * what went wrong without having to parse a text string.
     */
    public interface ScanErrors {
        // Begin Miscellaneous errors
        /** A generic or unknown error has occurred */
        ScanError ERROR_GENERIC = new ScanErrorImpl(-643567055713604961L, "ERROR_GENERIC", "Generic or unknown error");
        /** A hardware (i.e. device) error has occurred */
        ScanError ERROR_HARDWARE = new ScanErrorImpl(5688695541639998255L, "ERROR_HARDWARE", "Hardware error");
        /** The setting group is unknown or unsupported */
        ScanError ERROR_UNKNOWN_GROUP = new ScanErrorImpl(-6623076259026932444L, "ERROR_UNKNOWN_GROUP", "Unknown SettingGroup");
        /** The setting is unknown or unsupported */
        ScanError ERROR_UNKNOWN_SETTING = new ScanErrorImpl(6085850143939077685L, "ERROR_UNKNOWN_SETTING", "Unknown Setting");
        /** This feature is not supported */
        ScanError ERROR_NOT_SUPPORTED = new ScanErrorImpl(-6642802679517692688L, "ERROR_NOT_SUPPORTED", "Not supported");
        /** Illegal value type */
        ScanError ERROR_ILLEGAL_VALUE_TYPE = new ScanErrorImpl(-3124661764973605100L, "ERROR_ILLEGAL_VALUE_TYPE", "Illegal value type");
        /** Illegal value */
        ScanError ERROR_ILLEGAL_VALUE = new ScanErrorImpl(-957881028226694212L, "ERROR_ILLEGAL_VALUE", "Illegal value");
        // End Miscellaneous errors
        // Begin Scanner errors
        /** Scanner is disabled. */
        ScanError ERROR_SCANNER_DISABLED = new ScanErrorImpl(5876753443892488443L, "ERROR_SCANNER_DISABLED", "Scanner disabled", "Scanner disabled");
        /** Scanner is not available. */
        ScanError ERROR_NO_SCANNER = new ScanErrorImpl(-2260009139386443349L, "ERROR_NO_SCANNER", "Scanner not available");
        /** Scanner service not installed */
        ScanError ERROR_NO_SERVICE = new ScanErrorImpl(-761166845119217602L, "ERROR_NO_SERVICE", "Scanner service not installed");
        /** Not connected to the Scanner Service yet */
        ScanError ERROR_NOT_CONNECTED = new ScanErrorImpl(-1104961041551188754L, "ERROR_NOT_CONNECTED", "Not connected to the scanner service");
        /** Could not connect to Scanner Service */
        ScanError ERROR_CONNECT_FAILED = new ScanErrorImpl(5343139209798509311L, "ERROR_CONNECT_FAILED", "Could not connect to the scanner service");
        // End Scanner errors
    }

    /**
     * Groups that logically gather related settings.
     */
    public interface SettingGroups {
        /** Beep upon scan fail */
        SettingGroup BEEP_FAIL = new SettingGroupImpl(-5092179596219628599L, "BEEP_FAIL", "Scan Failure Beep");
        /** Beep upon scan success */
        SettingGroup BEEP_SUCCESS = new SettingGroupImpl(5572941168082373487L, "BEEP_SUCCESS", "Scan Success Beep");
        /** Vibrate upon scan success */
        SettingGroup VIBRATE_SUCCESS = new SettingGroupImpl(6748335653693333224L, "VIBRATE_SUCCESS", "Scan Success Vibrate");
        /** Keyboard Wedge settings */
        SettingGroup KBD_WEDGE = new SettingGroupImpl(5654612912941513301L, "KBD_WEDGE", "Keyboard Wedge");
        /** Scanner settings */
        SettingGroup SCANNER = new SettingGroupImpl(-2337427885418715009L, "SCANNER", "Scanner");
        /** Other scan receivers */
        SettingGroup RECEIVERS = new SettingGroupImpl(-997709884031963661L, "RECEIVERS", "Other Scan Receivers");
    }

    /**
     * Bar code symbologies supported by the scanner service.
     */
    public interface Symbologies {
        /**
         * Symbologies are setting groups, so each constant here can also group settings that apply
         * to that symbology. SYMBOLOGY_UNKNOWN is the fallback when a barcode type cannot be
         * matched.
         */
        Symbology SYMBOLOGY_UNKNOWN = new SymbologyImpl(4312428966843992454L, "SYMBOLOGY_UNKNOWN", "Unknown Symbology");
        // bar codes
        Symbology SYMBOLOGY_AU_POST = new SymbologyImpl(-684125992572994112L, "SYMBOLOGY_AU_POST", "Postal - Australia");
        /**
         * Each symbology needs its own id. Because Symbology extends SettingGroup, an id reused
         * from the SettingGroups constants would make two groups indistinguishable by id.
         */
        Symbology SYMBOLOGY_AZTEC = new SymbologyImpl(-2273282618385644420L, "SYMBOLOGY_AZTEC", "Aztec");
        /**
         * Postal symbologies carry a "Postal - " prefix in the description so they sort together
         * in user-facing lists.
         */
        Symbology SYMBOLOGY_CAN_POST = new SymbologyImpl(-9062510949745853764L, "SYMBOLOGY_CAN_POST", "Postal - Canada");
        /**
         * Same id-uniqueness rule as above applies to every entry in this list.
         */
        Symbology SYMBOLOGY_CHINA_POST = new SymbologyImpl(3146786712279343199L, "SYMBOLOGY_CHINA_POST", "Postal - China");
        /**
         * Codabar; SEND_START_STOP may apply to this symbology.
         */
        Symbology SYMBOLOGY_CODABAR = new SymbologyImpl(-5789067324930321100L, "SYMBOLOGY_CODABAR", "Codabar");
        /**
         * Codablock A, distinct from the generic Codablock and Codablock F entries below.
         */
        Symbology SYMBOLOGY_CODABLOCK_A = new SymbologyImpl(-1848393219158843850L, "SYMBOLOGY_CODABLOCK_A", "Codablock A");
        /**
         * Generic Codablock, for when the variant is not reported.
         */
        Symbology SYMBOLOGY_CODABLOCK = new SymbologyImpl(5585892523763783113L, "SYMBOLOGY_CODABLOCK", "Codablock");
        /**
         * Codablock F variant.
         */
        Symbology SYMBOLOGY_CODABLOCK_F = new SymbologyImpl(2111020001664690814L, "SYMBOLOGY_CODABLOCK_F", "Codablock F");
        /**
         * Code 11.
         */
        Symbology SYMBOLOGY_CODE11 = new SymbologyImpl(882263028592589326L, "SYMBOLOGY_CODE11", "Code 11");
        /**
         * Code 128; compare with SYMBOLOGY_GS1_128, which is listed separately.
         */
        Symbology SYMBOLOGY_CODE128 = new SymbologyImpl(6503116878379654131L, "SYMBOLOGY_CODE128", "Code 128");
        /**
         * Code 16K stacked code.
         */
        Symbology SYMBOLOGY_CODE16K = new SymbologyImpl(-954936453954476361L, "SYMBOLOGY_CODE16K", "Code 16K");
        /**
         * Code 32.
         */
        Symbology SYMBOLOGY_CODE32 = new SymbologyImpl(449697998935776976L, "SYMBOLOGY_CODE32", "Code 32");
        /**
         * Code 39; FULL_ASCII_MODE and SEND_START_STOP may apply to this symbology.
         */
        Symbology SYMBOLOGY_CODE39 = new SymbologyImpl(3280457070464461857L, "SYMBOLOGY_CODE39", "Code 39");
        /**
         * Code 49 stacked code.
         */
        Symbology SYMBOLOGY_CODE49 = new SymbologyImpl(6948505565433753062L, "SYMBOLOGY_CODE49", "Code 49");
        /**
         * Code 93.
         */
        Symbology SYMBOLOGY_CODE93 = new SymbologyImpl(-382781737918860607L, "SYMBOLOGY_CODE93", "Code 93");
        /**
         * Generic composite. The GS1 composite entries below identify specific kinds.
         */
        Symbology SYMBOLOGY_COMPOSITE = new SymbologyImpl(-159022623700024016L, "SYMBOLOGY_COMPOSITE", "Composite");
        /**
         * UPC coupon code, distinct from plain UPC-A.
         */
        Symbology SYMBOLOGY_COUPONCODE = new SymbologyImpl(5986177170965844793L, "SYMBOLOGY_COUPONCODE", "UPC Coupon");
        /**
         * Generic Databar. The _EXP, _LTD and _OMNI entries identify variants.
         */
        Symbology SYMBOLOGY_DATABAR = new SymbologyImpl(3980826240343772101L, "SYMBOLOGY_DATABAR", "Databar");
        /**
         * Databar Expanded variant.
         */
        Symbology SYMBOLOGY_DATABAR_EXP = new SymbologyImpl(3853838690534364173L, "SYMBOLOGY_DATABAR_EXP", "Databar Expanded");
        /**
         * Databar Limited variant.
         */
        Symbology SYMBOLOGY_DATABAR_LTD = new SymbologyImpl(4975846487616064841L, "SYMBOLOGY_DATABAR_LTD", "Databar Limited");
        /**
         * Databar Omnidirectional variant.
         */
        Symbology SYMBOLOGY_DATABAR_OMNI = new SymbologyImpl(2786103353338905925L, "SYMBOLOGY_DATABAR_OMNI", "Databar Omnidirectional");
        /**
         * Data Matrix 2D code.
         */
        Symbology SYMBOLOGY_DATAMATRIX = new SymbologyImpl(552616992538918206L, "SYMBOLOGY_DATAMATRIX", "Datamatrix");
        /**
         * Dutch postal code.
         */
        Symbology SYMBOLOGY_DUTCH_POST = new SymbologyImpl(-8236058958564247428L, "SYMBOLOGY_DUTCH_POST", "Postal - Dutch");
        /**
         * GS1-128 is kept separate from SYMBOLOGY_CODE128 so results can tell them apart.
         */
        Symbology SYMBOLOGY_GS1_128 = new SymbologyImpl(-6393073620414207778L, "SYMBOLOGY_GS1_128", "GS1-128 (EAN-128)");
        /**
         * EAN-13; CONVERT_TO_EAN13 produces output of this form.
         */
        Symbology SYMBOLOGY_EAN13 = new SymbologyImpl(1279584192434610713L, "SYMBOLOGY_EAN13", "EAN-13");
        /**
         * EAN-8.
         */
        Symbology SYMBOLOGY_EAN8 = new SymbologyImpl(4952486635632914002L, "SYMBOLOGY_EAN8", "EAN-8");
        /**
         * Grid Matrix 2D code.
         */
        Symbology SYMBOLOGY_GRIDMATRIX = new SymbologyImpl(251644771335521968L, "SYMBOLOGY_GRIDMATRIX", "Gridmatrix");
        /**
         * GS1 composite, AB form.
         */
        Symbology SYMBOLOGY_GS1_COMPOSITE_AB = new SymbologyImpl(-1180751927159354758L, "SYMBOLOGY_GS1_COMPOSITE_AB", "GS1 Composite AB");
        /**
         * GS1 composite, C form.
         */
        Symbology SYMBOLOGY_GS1_COMPOSITE_C = new SymbologyImpl(2993687102324635107L, "SYMBOLOGY_GS1_COMPOSITE_C", "GS1 Composite C");
        /**
         * Han Xin 2D code.
         */
        Symbology SYMBOLOGY_HAN_XIN = new SymbologyImpl(-668172832248688490L, "SYMBOLOGY_HAN_XIN", "Han Xin");
        /**
         * IATA 2 of 5; the 2 of 5 variants each have their own entry.
         */
        Symbology SYMBOLOGY_IATA_2OF5 = new SymbologyImpl(-228737803706385883L, "SYMBOLOGY_IATA_2OF5", "IATA 2 of 5");
        /**
         * NEC 2 of 5 variant.
         */
        Symbology SYMBOLOGY_NEC_2OF5 = new SymbologyImpl(8149561251997706625L, "SYMBOLOGY_NEC_2OF5", "NEC 2 of 5");
        /**
         * ID Tag.
         */
        Symbology SYMBOLOGY_IDTAG = new SymbologyImpl(9124678302533899067L, "SYMBOLOGY_IDTAG", "ID Tag");
        /**
         * Infomail.
         */
        Symbology SYMBOLOGY_INFOMAIL = new SymbologyImpl(-8118409456349083052L, "SYMBOLOGY_INFOMAIL", "Infomail");
        /**
         * Interleaved 2 of 5.
         */
        Symbology SYMBOLOGY_INT_2OF5 = new SymbologyImpl(6324911861504034677L, "SYMBOLOGY_INT_2OF5", "Interleaved 2 of 5");
        /**
         * ISBT 128.
         */
        Symbology SYMBOLOGY_ISBT128 = new SymbologyImpl(-2447789414241440608L, "SYMBOLOGY_ISBT128", "ISBT 128");
        /**
         * Japanese postal code.
         */
        Symbology SYMBOLOGY_JAPAN_POST = new SymbologyImpl(-2506970490301344296L, "SYMBOLOGY_JAPAN_POST", "Postal - Japan");
        /**
         * Korean postal code.
         */
        Symbology SYMBOLOGY_KOREA_POST = new SymbologyImpl(2553337231116350610L, "SYMBOLOGY_KOREA_POST", "Postal - Korea");
        /**
         * Matrix 2 of 5.
         */
        Symbology SYMBOLOGY_MATRIX_2OF5 = new SymbologyImpl(-1447985832906008121L, "SYMBOLOGY_MATRIX_2OF5", "Matrix 2 of 5");
        /**
         * MaxiCode.
         */
        Symbology SYMBOLOGY_MAXICODE = new SymbologyImpl(-1467533854603994194L, "SYMBOLOGY_MAXICODE", "Maxicode");
        /**
         * Mesa.
         */
        Symbology SYMBOLOGY_MESA = new SymbologyImpl(5395696747718246122L, "SYMBOLOGY_MESA", "Mesa");
        /**
         * MicroPDF, distinct from PDF417.
         */
        Symbology SYMBOLOGY_MICROPDF = new SymbologyImpl(2875705368659503360L, "SYMBOLOGY_MICROPDF", "MicroPDF");
        /**
         * MSI.
         */
        Symbology SYMBOLOGY_MSI = new SymbologyImpl(7475023667429145170L, "SYMBOLOGY_MSI", "MSI");
        /**
         * OCR is treated as a symbology so text results use the same Symbology type as barcodes.
         */
        Symbology SYMBOLOGY_OCR = new SymbologyImpl(9158615269990119907L, "SYMBOLOGY_OCR", "OCR");
        /**
         * PDF417.
         */
        Symbology SYMBOLOGY_PDF417 = new SymbologyImpl(-3529531874015683558L, "SYMBOLOGY_PDF417", "PDF417");
        /**
         * Plessey.
         */
        Symbology SYMBOLOGY_PLESSEY = new SymbologyImpl(1017251330240897220L, "SYMBOLOGY_PLESSEY", "Plessey");
        /**
         * Posicode.
         */
        Symbology SYMBOLOGY_POSICODE = new SymbologyImpl(-5239842464369478893L, "SYMBOLOGY_POSICODE", "Posicode");
        /**
         * QR Code.
         */
        Symbology SYMBOLOGY_QR = new SymbologyImpl(6981693550894262652L, "SYMBOLOGY_QR", "QR Code");
        /**
         * Straight 2 of 5. The name says STRAIGHT while the description says Standard; the id, not
         * the text, identifies the entry.
         */
        Symbology SYMBOLOGY_STRAIGHT_2OF5 = new SymbologyImpl(5961302321459145259L, "SYMBOLOGY_STRAIGHT_2OF5", "Standard 2 of 5");
        /**
         * Swedish postal code.
         */
        Symbology SYMBOLOGY_SWEDEN_POST = new SymbologyImpl(6726640338905097517L, "SYMBOLOGY_SWEDEN_POST", "Postal - Sweden");
        /**
         * Telepen.
         */
        Symbology SYMBOLOGY_TELEPEN = new SymbologyImpl(6966237050014743969L, "SYMBOLOGY_TELEPEN", "Telepen");
        /**
         * TLC39.
         */
        Symbology SYMBOLOGY_TLC39 = new SymbologyImpl(-5517919942273091139L, "SYMBOLOGY_TLC39", "TLC39");
        /**
         * Trioptic.
         */
        Symbology SYMBOLOGY_TRIOPTIC = new SymbologyImpl(-6530323960394849217L, "SYMBOLOGY_TRIOPTIC", "Trioptic");
        /**
         * The fourth argument gives a short description for narrow displays. Without it only the
         * full description is passed.
         */
        Symbology SYMBOLOGY_UK_POST = new SymbologyImpl(2735704005964452685L, "SYMBOLOGY_UK_POST", "Postal - UK (RM4SCC)", "UK Postal");
        /**
         * UPC-A; CONVERT_TO_UPCA expands UPC-E into this form.
         */
        Symbology SYMBOLOGY_UPCA = new SymbologyImpl(-8947136386075554016L, "SYMBOLOGY_UPCA", "UPC-A");
        /**
         * UPC-E; VERIFY_CHECK_DIGIT and SEND_NUMBER_SYSTEM relate to this symbology.
         */
        Symbology SYMBOLOGY_UPCE = new SymbologyImpl(-6190819837964205987L, "SYMBOLOGY_UPCE", "UPC-E");
        /**
         * UPC-E0 has its own entry alongside the general UPC-E.
         */
        Symbology SYMBOLOGY_UPCE0 = new SymbologyImpl(-959652676230418238L, "SYMBOLOGY_UPCE0", "UPC-E0");
        /**
         * Supplies a short description, as with SYMBOLOGY_UK_POST.
         */
        Symbology SYMBOLOGY_USPS_INTELLIGENT_MAIL = new SymbologyImpl(-1479313391885438096L, "SYMBOLOGY_USPS_INTELLIGENT_MAIL", "Postal - US (Intelligent Mail)", "Intelligent Mail");
        /**
         * Supplies a short description, as with SYMBOLOGY_UK_POST.
         */
        Symbology SYMBOLOGY_USPS_PLANET = new SymbologyImpl(7657016979274961508L, "SYMBOLOGY_USPS_PLANET", "Postal - US (PLANET)", "PLANET");
        /**
         * Supplies a short description, as with SYMBOLOGY_UK_POST.
         */
        Symbology SYMBOLOGY_USPS_POSTNET = new SymbologyImpl(4432651196140199764L, "SYMBOLOGY_USPS_POSTNET", "Postal - US (POSTNET)", "POSTNET");
    }

}
