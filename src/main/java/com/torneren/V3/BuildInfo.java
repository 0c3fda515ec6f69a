/*
 * Fixed build constants: release build type, flavor, package name, version code and name, and
 * debug and test flags both false.
 */
package com.torneren.V3;

public final class BuildInfo {

    public static final String BUILD_TYPE = "release";

    public static final String PACKAGE_NAME = "com.torneren.V3.lingdu";

    public static final String FLAVOR = "lingdu";

    public static final int VERSION_CODE = 10003;

    public static final String VERSION_NAME = "1.0.3";

    public static final boolean DEBUG = false;

    public static final boolean IS_TEST_BUILD = false;

}
