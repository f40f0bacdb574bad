package ru.welrelia.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int bg_accent_button = 2130968576;
        public static int bg_dialog_modern = 2130968577;
        public static int bg_input_dark = 2130968578;
        public static int bg_surface_button = 2130968579;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_native_chat = 2131165184;
        public static int activity_native_payment_result = 2131165185;
        public static int activity_native_profile = 2131165186;
        public static int activity_native_tariffs = 2131165187;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class id {
        public static int attachButton = 2131034151;
        public static int attachmentInfo = 2131034152;
        public static int attachmentPanel = 2131034153;
        public static int buy_1m = 2131034156;
        public static int buy_3m = 2131034157;
        public static int buy_10m = 2131034155;
        public static int buy_starter = 2131034160;
        public static int buy_basic = 2131034158;
        public static int buy_pro = 2131034159;
        public static int chatBalance = 2131034161;
        public static int chatHistoryButton = 2131034162;
        public static int chatStatus = 2131034163;
        public static int chatTitle = 2131034164;
        public static int messageInput = 2131034176;
        public static int messagesContainer = 2131034177;
        public static int messagesScroll = 2131034178;
        public static int newChatButton = 2131034179;
        public static int paymentCheckAgainButton = 2131034184;
        public static int paymentResultIcon = 2131034186;
        public static int paymentResultBalance = 2131034185;
        public static int paymentResultMessage = 2131034187;
        public static int paymentResultTitle = 2131034188;
        public static int paymentToChatButton = 2131034189;
        public static int paymentToTariffsButton = 2131034190;
        public static int profileAboutButton = 2131034191;
        public static int profileBackButton = 2131034192;
        public static int profileBalance = 2131034193;
        public static int profileLogoutButton = 2131034194;
        public static int profileMaxButton = 2131034195;
        public static int profileName = 2131034196;
        public static int profilePrivacyButton = 2131034197;
        public static int profileStatus = 2131034198;
        public static int profileSupportButton = 2131034199;
        public static int profileTariffsButton = 2131034200;
        public static int profileUpdatesButton = 2131034201;
        public static int profileVersionLabel = 2131034202;
        public static int profileWebsiteButton = 2131034203;
        public static int removeAttachmentButton = 2131034204;
        public static int sendButton = 2131034208;
        public static int tariffsBackButton = 2131034224;
        public static int tariffsBalance = 2131034225;
        public static int tariffsTitle = 2131034226;

        private id() {
        }
    }

    public static final class style {
        public static int Theme_WELRELIA = 2131361797;

        private style() {
        }
    }
}
