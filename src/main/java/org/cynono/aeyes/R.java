package org.cynono.aeyes;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class array {
        public static final int aud_dir_strs=0x7f050003;
        public static final int fixed_strs=0x7f050001;
        public static final int no_touch_strs=0x7f050000;
        public static final int target_strs=0x7f050002;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int frame=0x7f020000;
        public static final int ic_alert=0x7f020001;
        public static final int ic_menu_pointer_off=0x7f020002;
        public static final int ic_menu_pointer_on=0x7f020003;
        public static final int ic_more=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int line=0x7f020006;
        public static final int picker_back=0x7f020007;
        public static final int thumbnail=0x7f020008;
    }
    public static final class id {
        public static final int aud_dir_g_l=0x7f090025;
        public static final int aud_dir_g_r=0x7f090018;
        public static final int aud_dir_l=0x7f090027;
        public static final int aud_dir_l_l=0x7f090026;
        public static final int aud_dir_l_r=0x7f090019;
        public static final int aud_dir_r=0x7f09001a;
        public static final int b=0x7f090006;
        public static final int back_frm=0x7f090029;
        public static final int back_img=0x7f09002a;
        public static final int battery=0x7f09002e;
        public static final int color=0x7f090003;
        public static final int colors_img=0x7f090000;
        public static final int fixed_g_l=0x7f09001c;
        public static final int fixed_g_r=0x7f09000f;
        public static final int fixed_l=0x7f09001e;
        public static final int fixed_l_l=0x7f09001d;
        public static final int fixed_l_r=0x7f090010;
        public static final int fixed_r=0x7f090011;
        public static final int g=0x7f090005;
        public static final int icon=0x7f090007;
        public static final int level=0x7f09002f;
        public static final int level_t=0x7f090030;
        public static final int list=0x7f090001;
        public static final int main=0x7f09000b;
        public static final int no_touch_l=0x7f09001b;
        public static final int no_touch_r=0x7f09000e;
        public static final int no_touch_t=0x7f09000d;
        public static final int part=0x7f090002;
        public static final int picker=0x7f090009;
        public static final int pointer=0x7f090032;
        public static final int pos_size=0x7f09002d;
        public static final int r=0x7f090004;
        public static final int root=0x7f09000a;
        public static final int set_back=0x7f09002b;
        public static final int set_colors=0x7f090028;
        public static final int surface=0x7f090031;
        public static final int target_g_l=0x7f09001f;
        public static final int target_g_r=0x7f090012;
        public static final int target_l=0x7f090021;
        public static final int target_l_l=0x7f090020;
        public static final int target_l_r=0x7f090013;
        public static final int target_r=0x7f090014;
        public static final int text=0x7f090008;
        public static final int time_zone_g_l=0x7f090022;
        public static final int time_zone_g_r=0x7f090015;
        public static final int time_zone_l=0x7f090024;
        public static final int time_zone_l_l=0x7f090023;
        public static final int time_zone_l_r=0x7f090016;
        public static final int time_zone_r=0x7f090017;
        public static final int touch_dis=0x7f09000c;
        public static final int unset_back=0x7f09002c;
    }
    public static final class layout {
        public static final int colors=0x7f030000;
        public static final int colors_item=0x7f030001;
        public static final int level_inv=0x7f030002;
        public static final int picker=0x7f030003;
        public static final int settings=0x7f030004;
    }
    public static final class menu {
        public static final int pointer_off_option_menu=0x7f080000;
        public static final int pointer_on_option_menu=0x7f080001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int aud_dir=0x7f060018;
        public static final int aud_dir2=0x7f060019;
        public static final int aud_dir_d=0x7f06001d;
        public static final int aud_dir_l=0x7f06001b;
        public static final int aud_dir_r=0x7f06001a;
        public static final int aud_dir_u=0x7f06001c;
        public static final int audio=0x7f060017;
        public static final int b=0x7f060027;
        public static final int b_inv=0x7f060032;
        public static final int back=0x7f060021;
        public static final int back_img=0x7f060028;
        public static final int back_nf=0x7f06002c;
        public static final int battery=0x7f06002e;
        public static final int can=0x7f06003b;
        public static final int center=0x7f06000c;
        public static final int colors=0x7f06001e;
        public static final int description=0x7f060001;
        public static final int err=0x7f060039;
        public static final int fixed=0x7f060007;
        public static final int g=0x7f060026;
        public static final int g_inv=0x7f060031;
        public static final int hour=0x7f060013;
        public static final int inclination=0x7f060012;
        public static final int iris=0x7f060024;
        public static final int left=0x7f06000d;
        public static final int left_eye=0x7f06000b;
        public static final int level_inv1=0x7f060034;
        public static final int level_inv2=0x7f060035;
        public static final int level_inv3=0x7f060036;
        public static final int lower=0x7f060010;
        public static final int minute=0x7f060014;
        public static final int no_touch_1=0x7f060004;
        public static final int no_touch_2=0x7f060005;
        public static final int ok=0x7f06003a;
        public static final int orientation=0x7f060011;
        public static final int percent=0x7f06002f;
        public static final int pointer_off=0x7f060038;
        public static final int pointer_on=0x7f060037;
        public static final int pos_size=0x7f06002d;
        public static final int r=0x7f060025;
        public static final int r_inv=0x7f060030;
        public static final int retain=0x7f060006;
        public static final int rgb_inv=0x7f060033;
        public static final int right=0x7f06000e;
        public static final int right_eye=0x7f06000a;
        public static final int rim=0x7f060022;
        public static final int sclera=0x7f060023;
        public static final int second=0x7f060015;
        public static final int set=0x7f06001f;
        public static final int set_colors=0x7f060020;
        public static final int settings=0x7f060002;
        public static final int target=0x7f060008;
        public static final int target2=0x7f060009;
        public static final int time_zone=0x7f060016;
        public static final int touch_dis=0x7f060003;
        public static final int unset=0x7f060029;
        public static final int unset2=0x7f06002a;
        public static final int unset_msg=0x7f06002b;
        public static final int upper=0x7f06000f;
    }
    public static final class style {
        public static final int Theme=0x7f070000;
        public static final int Theme_Settings=0x7f070001;
    }
    public static final class xml {
        public static final int time_zones=0x7f040000;
        public static final int wallpaper=0x7f040001;
    }
}
