package com.vk.api.sdk;

public final class R
{
    private R() { }

    public static final class id
    {
        private id() { }
        public static int progress = 2131362522;
        public static int webView = 2131362971;
    }

    public static final class string
    {
        private string() { }
        public static int vk_captcha_hint = 2131952346;
        public static int vk_confirm = 2131952347;
        public static int vk_message_login_error = 2131952348;
        public static int vk_retry = 2131952349;
    }

    public static final class layout
    {
        private layout() { }
        public static int vk_webview_auth_dialog = 2131558603;
    }

    public static final class style
    {
        private style() { }
        public static int VK_Transparent = 2132018216;
    }

    public static final class bool
    {
        private bool() { }
        public static int com_vk_sdk_init_provider_enabled = 2131034114;
    }
}
