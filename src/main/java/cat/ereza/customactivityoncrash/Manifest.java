package cat.ereza.customactivityoncrash;

/**
 * Permission name string, identical to com.daldavik.library.Manifest's push permission.
 */
public final class Manifest {

    public static final class permission {
        public static final String push = "cn.bmob.permission.push";
    }
}
