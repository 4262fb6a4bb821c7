package com.obravel.hallwayhoofers;

public final class R {
    private R() {}
    
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }
    
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }
    
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0000;
    }
    
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
    }
}
