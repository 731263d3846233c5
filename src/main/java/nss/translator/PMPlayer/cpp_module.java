/*
 * Names the shared C++ runtime library that LoadModule loads first.
 */
package nss.translator.PMPlayer;

public class cpp_module {
    public static final String Name = "c++_shared";
}
