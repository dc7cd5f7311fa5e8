package it.privevex.android.gearfitlauncher;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int IconsRotation=2131034112;
        public static final int IconsRotationValues=2131034113;
        public static final int ScrollDirection=2131034114;
        public static final int ScrollDirectionValues=2131034115;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=2131099648;
        public static final int activity_vertical_margin=2131099649;
    }
    public static final class drawable {
        public static final int ic_action_settings=2130837504;
        public static final int ic_app=2130837505;
        public static final int ic_context_help=2130837506;
        public static final int ic_launcher=2130837507;
    }
    public static final class id {
        public static final int action_context_help=2131361799;
        public static final int action_settings=2131361800;
        public static final int appicon=2131361797;
        public static final int appslist=2131361793;
        public static final int apptitle=2131361798;
        public static final int chkDialog=2131361795;
        public static final int lbDialogText=2131361794;
        public static final int linearLayoutTable=2131361792;
        public static final int wvContent=2131361796;
    }
    public static final class layout {
        public static final int activity_main=2130903040;
        public static final int apps_list=2130903041;
        public static final int dialog_check=2130903042;
        public static final int dialog_help=2130903043;
        public static final int dialog_table=2130903044;
        public static final int row=2130903045;
    }
    public static final class menu {
        public static final int main=2131296256;
        public static final int settings=2131296257;
    }
    public static final class string {
        public static final int CharityWarning=2131165204;
        public static final int CharityWarningDescription=2131165205;
        public static final int CharityWarningDone=2131165206;
        public static final int Help=2131165203;
        public static final int action_settings=2131165185;
        public static final int add_new=2131165192;
        public static final int app_name=2131165184;
        public static final int application=2131165193;
        public static final int center_icons=2131165187;
        public static final int center_icons_summary_off=2131165189;
        public static final int center_icons_summary_on=2131165188;
        public static final int data_error=2131165200;
        public static final int error_while_loading_image=2131165199;
        public static final int help=2131165186;
        public static final int icons_rotation=2131165190;
        public static final int loading_applications=2131165201;
        public static final int menu=2131165195;
        public static final int new_menu=2131165196;
        public static final int pick_image_title=2131165197;
        public static final int scroll_direction=2131165191;
        public static final int select_application=2131165202;
        public static final int shortcut=2131165194;
        public static final int unknownPath=2131165198;
    }
    public static final class style {
        public static final int AppBaseTheme=2131230720;
        public static final int AppTheme=2131230721;
    }
    public static final class xml {
        public static final int settings=2130968576;
    }
}
