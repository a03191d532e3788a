package org.miledex.amar;

public final class R {

    public static final class color {
        public static int background = 2131034141;
        public static int error = 2131034202;
        public static int on_background = 2131034835;
        public static int on_primary = 2131034836;
        public static int on_surface_variant = 2131034837;
        public static int primary = 2131034838;
        public static int primary_variant = 2131034847;
        public static int secondary = 2131034850;
        public static int secondary_container = 2131034851;
        public static int success = 2131034856;
        public static int surface = 2131034857;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_dag_badge = 2131165305;
        public static int bg_download_circle = 2131165306;
        public static int bg_pill_blue = 2131165307;
        public static int bg_pill_green = 2131165308;
        public static int bg_pill_orange = 2131165309;
        public static int bg_pill_red = 2131165310;
        public static int bubble_in = 2131165319;
        public static int bubble_out = 2131165320;
        public static int ic_arrow_back = 2131165328;
        public static int ic_attach = 2131165330;
        public static int ic_launcher_background = 2131165340;
        public static int ic_launcher_foreground = 2131165341;
        public static int ic_lock_closed = 2131165342;
        public static int ic_lock_open = 2131165343;
        public static int ic_logo = 2131165344;
        public static int ic_logo_light = 2131165345;
        public static int ic_mic = 2131165349;
        public static int ic_more_vert = 2131165350;
        public static int ic_notification = 2131165355;
        public static int ic_observamed = 2131165356;
        public static int ic_observamed_splash = 2131165357;
        public static int ic_seal = 2131165358;
        public static int ic_shield_check = 2131165360;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_about = 2131230768;
        public static int action_copy = 2131230778;
        public static int action_crypto_info = 2131230779;
        public static int action_dag = 2131230780;
        public static int action_directory = 2131230781;
        public static int action_export = 2131230783;
        public static int action_forward = 2131230784;
        public static int action_mesh = 2131230788;
        public static int action_my_qr = 2131230792;
        public static int action_publish = 2131230793;
        public static int action_rename = 2131230794;
        public static int action_seal = 2131230795;
        public static int action_set_launcher = 2131230796;
        public static int action_toggle_screenshot = 2131230798;
        public static int btnAttach = 2131230822;
        public static int btnConnect = 2131230823;
        public static int btnDispenseClose = 2131230824;
        public static int btnDownload = 2131230825;
        public static int btnMic = 2131230826;
        public static int btnMsgOverflow = 2131230827;
        public static int btnNewConversation = 2131230828;
        public static int btnSend = 2131230829;
        public static int btnShare = 2131230830;
        public static int btnVerifyDag = 2131230831;
        public static int btnVerifyRatchet = 2131230832;
        public static int btnXtrStatus = 2131230833;
        public static int cardFile = 2131230836;
        public static int chatDetailContainer = 2131230844;
        public static int chatFragmentContainer = 2131230845;
        public static int chipContainer = 2131230848;
        public static int containerComponents = 2131230859;
        public static int cryptoBar = 2131230867;
        public static int dotStatus = 2131230889;
        public static int editMessage = 2131230901;
        public static int editSearch = 2131230902;
        public static int emptyDetailPlaceholder = 2131230906;
        public static int fab = 2131230914;
        public static int group_dag = 2131230936;
        public static int iconCryptoShield = 2131230945;
        public static int iconLock = 2131230946;
        public static int iconXtrShield = 2131230947;
        public static int imageQr = 2131230953;
        public static int imgDispenseQr = 2131230954;
        public static int imgThumbnail = 2131230955;
        public static int mediaContainer = 2131231002;
        public static int recyclerConversations = 2131231090;
        public static int recyclerDirectory = 2131231091;
        public static int recyclerMessages = 2131231092;
        public static int sessionStrip = 2131231124;
        public static int textAvatar = 2131231174;
        public static int textBody = 2131231175;
        public static int textCardBody = 2131231176;
        public static int textCardTitle = 2131231177;
        public static int textCryptoDetail = 2131231178;
        public static int textCryptoLabel = 2131231179;
        public static int textDagBadge = 2131231180;
        public static int textDagTip = 2131231181;
        public static int textDispenseInfo = 2131231182;
        public static int textDispenseSession = 2131231183;
        public static int textDispenseTitle = 2131231184;
        public static int textDisplayName = 2131231185;
        public static int textFileIcon = 2131231187;
        public static int textFileName = 2131231188;
        public static int textFileSize = 2131231189;
        public static int textGnz = 2131231190;
        public static int textLastMessage = 2131231191;
        public static int textMeta = 2131231192;
        public static int textName = 2131231193;
        public static int textNodeId = 2131231194;
        public static int textPeerLabel = 2131231195;
        public static int textResultCount = 2131231196;
        public static int textSessionId = 2131231197;
        public static int textSpecialty = 2131231200;
        public static int textStatus = 2131231202;
        public static int textTime = 2131231203;
        public static int textTtl = 2131231205;
        public static int textUnreadBadge = 2131231206;
        public static int textVersion = 2131231207;
        public static int textXtrDetail = 2131231208;
        public static int textXtrLabel = 2131231209;
        public static int toolbar = 2131231224;
        public static int xtrBar = 2131231253;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_chat = 2131427357;
        public static int activity_conversation_list = 2131427358;
        public static int activity_directory = 2131427359;
        public static int activity_dispense_qr = 2131427360;
        public static int activity_main = 2131427361;
        public static int activity_qr = 2131427362;
        public static int fragment_chat = 2131427379;
        public static int item_conversation = 2131427380;
        public static int item_directory = 2131427381;
        public static int item_message_in = 2131427382;
        public static int item_message_interactive = 2131427383;
        public static int item_message_media = 2131427384;
        public static int item_message_out = 2131427385;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_chat = 2131558400;
        public static int menu_conversation_list = 2131558401;
        public static int menu_message = 2131558402;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add_contact = 2131820571;
        public static int app_name = 2131820573;
        public static int cancel = 2131820589;
        public static int dag_pending = 2131820594;
        public static int hint_display_name = 2131820602;
        public static int hint_message = 2131820603;
        public static int hint_peer_label = 2131820604;
        public static int hint_peer_node_id = 2131820605;
        public static int manual_entry = 2131820633;
        public static int my_qr = 2131820718;
        public static int new_conversation = 2131820719;
        public static int open = 2131820720;
        public static int rename_contact = 2131820726;
        public static int saved_gnz = 2131820727;
        public static int scan_prompt = 2131820728;
        public static int scan_qr = 2131820729;
        public static int seal = 2131820730;
        public static int seal_confirm = 2131820731;
        public static int send = 2131820736;
        public static int set_name = 2131820737;
        public static int share_contact = 2131820738;
        public static int your_node_id = 2131820742;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Amar = 2131886610;
        public static int Theme_App_Starting = 2131886611;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {
        }
    }

    private R() {
    }
}
