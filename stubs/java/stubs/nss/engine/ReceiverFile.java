// Stands in for the native casting engine (libpmplayer): the receivers its discovery "finds", read from a text file.
package stubs.nss.engine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The receivers on the stand-in's network: the file named by -Dnss.stub.receivers (Surefire sets it
 * to stubs/receivers.txt), else stubs/receivers.txt under the working directory. Read again at every
 * scan, probe and connect, so a test can write its own file and point the property at it.
 * One receiver a line: {@code name address login-code attr features commway}; the name may hold
 * spaces, login-code is "-" for none, the numbers may be decimal or 0x hex; blank lines and # comments
 * are skipped.
 */
public final class ReceiverFile {
    public static final String PROPERTY = "nss.stub.receivers";

    /** One receiver of the file. */
    public static final class Receiver {
        public final String name;
        public final String address;
        /** null when the receiver asks for no login code ("-" in the file). */
        public final String loginCode;
        /** m_Attr: bit 0 set = no login code needed, 0x20 = reverse control. */
        public final int attr;
        /** m_SupportedFeatures (PMDefs.FeatureType flags). */
        public final int supportedFeatures;
        /** m_CommWay (BelongingsRecord.DC_*). */
        public final int commWay;

        Receiver(String name, String address, String loginCode, int attr, int supportedFeatures, int commWay) {
            this.name = name;
            this.address = address;
            this.loginCode = loginCode;
            this.attr = attr;
            this.supportedFeatures = supportedFeatures;
            this.commWay = commWay;
        }

        /** Same receiver as another report of it: name and address. */
        String key() {
            return name + "@" + address;
        }
    }

    private ReceiverFile() {}

    public static Path path() {
        String configured = System.getProperty(PROPERTY);
        return configured != null && !configured.isEmpty()
                ? Paths.get(configured)
                : Paths.get("stubs", "receivers.txt");
    }

    public static List<Receiver> read() {
        List<Receiver> rows = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(path(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in receivers " + path().toAbsolutePath(), e);
        }
        for (String line : lines) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            String[] p = t.split("\\s+");
            if (p.length < 6) {
                throw new IllegalArgumentException(
                        path() + ": expected 'name address login-code attr features commway': " + line);
            }
            int n = p.length;
            String code = p[n - 4];
            rows.add(new Receiver(
                    String.join(" ", Arrays.copyOf(p, n - 5)),
                    p[n - 5],
                    "-".equals(code) ? null : code,
                    Integer.decode(p[n - 3]),
                    Integer.decode(p[n - 2]),
                    Integer.decode(p[n - 1])));
        }
        return rows;
    }

    /** The receiver at that address, or null. */
    public static Receiver find(String address) {
        if (address == null) {
            return null;
        }
        for (Receiver r : read()) {
            if (r.address.equals(address)) {
                return r;
            }
        }
        return null;
    }
}
