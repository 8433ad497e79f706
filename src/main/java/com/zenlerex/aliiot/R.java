package com.zenlerex.aliiot;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ali_sdk_openaccount_button_text_color_selector = 2131099682;

        public static int ali_sdk_openaccount_send_sms_code_text_color_selector = 2131099698;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_splash_animated = 2131230916;

        public static int launch_background = 2131230921;

        public static int yw_1222_china_production = 2131230985;
    }

    public static final class layout {
        private layout() {}

        public static int activity_boot = 2131492894;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
    }

    public static final class raw {
        private raw() {}

        public static int deng = 2131689473;

        public static int keep = 2131689475;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755411;

        public static int deep_link_host = 2131755492;

        public static int deep_link_scheme = 2131755493;

        public static int dialog_new = 2131755499;

        public static int huawei_app_id = 2131755623;

        public static int login_str_1000 = 2131755656;

        public static int login_str_1001 = 2131755657;

        public static int login_str_1002 = 2131755658;

        public static int login_str_1003 = 2131755659;

        public static int login_str_1004 = 2131755660;

        public static int login_str_1005 = 2131755661;

        public static int ocr_file_found_found = 2131755707;

        public static int ocr_sdk_init_failed = 2131755708;

        public static int ocr_text_recognize_failed = 2131755709;

        public static int request_failed = 2131755769;

        public static int sdk_login_emial = 2131755790;

        public static int sdk_login_phone_number = 2131755791;

        public static int sdk_login_phone_number_or_emial = 2131755792;

        public static int sdk_str_100000 = 2131755793;

        public static int sdk_str_100001 = 2131755794;

        public static int sdk_str_100002 = 2131755795;

        public static int sdk_str_100003 = 2131755796;

        public static int sdk_str_200001 = 2131755797;

        public static int sdk_str_200002 = 2131755798;

        public static int sdk_str_200003 = 2131755799;

        public static int sdk_str_200004 = 2131755800;

        public static int sdk_str_200005 = 2131755801;

        public static int sdk_str_200006 = 2131755802;

        public static int sdk_str_200007 = 2131755803;

        public static int sdk_str_200008 = 2131755804;

        public static int sdk_str_200009 = 2131755805;

        public static int sdk_str_200010 = 2131755806;

        public static int sdk_str_200011 = 2131755807;

        public static int sdk_str_200012 = 2131755808;

        public static int sdk_str_200013 = 2131755809;

        public static int sdk_str_200014 = 2131755810;

        public static int sdk_str_200015 = 2131755811;

        public static int sdk_str_200016 = 2131755812;

        public static int sdk_str_200017 = 2131755813;

        public static int sdk_str_200018 = 2131755814;

        public static int sdk_str_200019 = 2131755815;

        public static int sdk_str_200020 = 2131755816;

        public static int sdk_str_200021 = 2131755817;

        public static int sdk_str_200022 = 2131755818;

        public static int sdk_str_200023 = 2131755819;

        public static int sdk_str_200024 = 2131755820;

        public static int sdk_str_200025 = 2131755821;

        public static int sdk_str_200026 = 2131755822;

        public static int sdk_str_200027 = 2131755823;

        public static int sdk_str_200028 = 2131755824;

        public static int sdk_str_200029 = 2131755825;

        public static int sdk_str_200030 = 2131755826;

        public static int sdk_str_200031 = 2131755827;

        public static int sdk_str_200032 = 2131755828;

        public static int sdk_str_300001 = 2131755829;

        public static int sdk_str_300002 = 2131755830;

        public static int sdk_str_300003 = 2131755831;

        public static int sdk_str_300004 = 2131755832;

        public static int sdk_str_300005 = 2131755833;

        public static int sdk_str_300006 = 2131755834;

        public static int sdk_str_300007 = 2131755835;

        public static int sdk_str_400000 = 2131755836;

        public static int sdk_str_400001 = 2131755837;

        public static int sdk_str_400002 = 2131755838;

        public static int sdk_str_400003 = 2131755839;

        public static int sdk_str_400004 = 2131755840;

        public static int sdk_str_400005 = 2131755841;

        public static int sdk_str_400006 = 2131755842;

        public static int sdk_str_400007 = 2131755843;

        public static int sdk_str_400008 = 2131755844;

        public static int sdk_str_400009 = 2131755845;

        public static int sdk_str_400010 = 2131755846;

        public static int sdk_str_400011 = 2131755847;

        public static int sdk_str_400012 = 2131755848;

        public static int sdk_str_400013 = 2131755849;

        public static int sdk_str_400014 = 2131755850;

        public static int sdk_str_400015 = 2131755851;

        public static int sdk_str_400016 = 2131755852;

        public static int sdk_str_400017 = 2131755853;

        public static int sdk_str_400018 = 2131755854;

        public static int sdk_str_400019 = 2131755855;

        public static int sdk_str_400020 = 2131755856;

        public static int sdk_str_400021 = 2131755857;

        public static int sdk_str_400022 = 2131755858;

        public static int sdk_str_400023 = 2131755859;

        public static int sdk_str_400024 = 2131755860;

        public static int sdk_str_400025 = 2131755861;

        public static int sdk_str_400026 = 2131755862;

        public static int sdk_str_400027 = 2131755863;

        public static int sdk_str_400028 = 2131755864;

        public static int sdk_str_400029 = 2131755865;

        public static int sdk_str_410021 = 2131755866;

        public static int sdk_str_500001 = 2131755867;

        public static int sdk_str_500002 = 2131755868;

        public static int sdk_str_500003 = 2131755869;

        public static int sdk_str_500004 = 2131755870;

        public static int sdk_str_500005 = 2131755871;

        public static int sdk_str_500006 = 2131755872;

        public static int sdk_str_500007 = 2131755873;

        public static int sdk_str_500008 = 2131755874;

        public static int sdk_str_500009 = 2131755875;

        public static int sdk_str_50000A = 2131755876;

        public static int sdk_str_50000B = 2131755877;

        public static int sdk_str_600001 = 2131755878;

        public static int sdk_str_600002 = 2131755879;

        public static int sdk_str_600003 = 2131755880;

        public static int sdk_str_600004 = 2131755881;

        public static int sdk_str_600005 = 2131755882;

        public static int sdk_str_600006 = 2131755883;

        public static int sdk_str_600010 = 2131755884;

        public static int sdk_str_700001 = 2131755885;

        public static int sdk_str_700002 = 2131755886;

        public static int sdk_str_700003 = 2131755887;

        public static int sdk_str_700004 = 2131755888;

        public static int sdk_str_700005 = 2131755889;

        public static int sdk_str_700006 = 2131755890;

        public static int sdk_str_700007 = 2131755891;

        public static int sdk_str_700008 = 2131755892;

        public static int sdk_str_700009 = 2131755893;

        public static int sdk_str_700010 = 2131755894;

        public static int sdk_str_700011 = 2131755895;

        public static int sdk_str_700012 = 2131755896;

        public static int sdk_str_700013 = 2131755897;

        public static int sdk_str_700014 = 2131755898;

        public static int sdk_str_700015 = 2131755899;

        public static int sdk_str_700016 = 2131755900;

        public static int sdk_str_700017 = 2131755901;

        public static int sdk_str_700018 = 2131755902;

        public static int sdk_str_700019 = 2131755903;

        public static int sdk_str_700020 = 2131755904;

        public static int sdk_str_800001 = 2131755905;

        public static int sdk_str_800002 = 2131755906;

        public static int sdk_str_800003 = 2131755907;

        public static int sdk_str_800004 = 2131755908;

        public static int sdk_str_800005 = 2131755909;

        public static int sdk_str_800006 = 2131755910;

        public static int sdk_str_800007 = 2131755911;

        public static int sdk_str_900001 = 2131755912;

        public static int sdk_str_900002 = 2131755913;

        public static int sdk_str_900003 = 2131755914;

        public static int sdk_str_900004 = 2131755915;

        public static int sdk_str_A00001 = 2131755916;

        public static int sdk_str_A00002 = 2131755917;

        public static int sdk_str_A00003 = 2131755918;

        public static int sdk_str_A00004 = 2131755919;

        public static int sdk_str_A00005 = 2131755920;

        public static int sdk_str_A00006 = 2131755921;

        public static int sdk_str_A00007 = 2131755922;

        public static int sdk_str_A00008 = 2131755923;

        public static int sdk_str_A00009 = 2131755924;

        public static int sdk_str_A00010 = 2131755925;

        public static int sdk_str_A00011 = 2131755926;

        public static int sdk_str_A00012 = 2131755927;

        public static int sdk_str_A00013 = 2131755928;

        public static int sdk_str_A00014 = 2131755929;

        public static int sdk_str_A00015 = 2131755930;

        public static int sdk_str_A00016 = 2131755931;

        public static int sdk_str_A00017 = 2131755932;

        public static int sdk_str_A00018 = 2131755933;

        public static int update = 2131756088;

        public static int version_upgrade_str_1001 = 2131756092;

        public static int version_upgrade_str_1002 = 2131756093;

        public static int version_upgrade_str_1003 = 2131756094;
    }

    public static final class style {
        private style() {}

        public static int BootTheme = 2131820747;

        public static int LaunchTheme = 2131820757;

        public static int NormalTheme = 2131820763;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131951617;
    }
}
