package miuix.haptic;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int dependencyType = 2130969021;
        public static final int level = 2130969394;
        public static final int name = 2130969579;
        public static final int maxLevel = 2130969486;
        public static final int minLevel = 2130969500;
        public static final int moduleContent = 2130969539;
        public static final int targetLevel = 2130969882;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int Level_maxLevel = 0;
        public static final int Level_minLevel = 1;
        public static final int Level_targetLevel = 2;
        public static final int MiuixManifestModule_dependencyType = 0;
        public static final int MiuixManifestModule_maxLevel = 1;
        public static final int MiuixManifestModule_minLevel = 2;
        public static final int MiuixManifestModule_name = 3;
        public static final int MiuixManifestModule_targetLevel = 4;
        public static final int MiuixManifestUsesSdk_maxLevel = 0;
        public static final int MiuixManifestUsesSdk_minLevel = 1;
        public static final int MiuixManifestUsesSdk_targetLevel = 2;
        public static final int MiuixManifest_level = 0;
        public static final int MiuixManifest_moduleContent = 1;
        public static final int MiuixManifest_name = 2;
        public static final int[] Level = {attr.maxLevel, attr.minLevel, attr.targetLevel};
        public static final int[] MiuixManifest = {attr.level, attr.moduleContent, attr.name};
        public static final int[] MiuixManifestModule = {attr.dependencyType, attr.maxLevel, attr.minLevel, attr.name, attr.targetLevel};
        public static final int[] MiuixManifestUsesSdk = {attr.maxLevel, attr.minLevel, attr.targetLevel};

        private styleable() {
        }
    }
}
