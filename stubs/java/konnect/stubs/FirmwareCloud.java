package konnect.stubs;

import com.google.gson.Gson;
import com.selnevo.konnect.upgradetool.bean.CloudFirmwareCollection;
import com.selnevo.konnect.upgradetool.bean.FirmwareVersion;
import com.selnevo.konnect.upgradetool.bean.KonnectVersion;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the firmware and app cloud (the vendor's servers, which can't be had here): an HTTPS
 * server on 127.0.0.1 that serves the files of one folder, each request by the last part of its
 * path. HttpManager's addresses stay: the JVM's proxy settings point at this stand-in's tunnel,
 * which OkHttp follows, and the JVM's trust store holds only the certificate that keytool makes for
 * the cloud's two host names at start. version.json, app.json and the stand-in APK come from stubs/cloud; the firmware
 * images that version.json names are made at start, with the APPV and DSPV headers that
 * Firmware.fromFile reads, and are never committed.
 */
public class FirmwareCloud {
    private static final int MCU_FILE_SIZE = 65536;
    private static final int MCU_APP_ADDRESS = 0x6000;
    private static final int MCU_ID_OFFSET = 20;
    private static final int MCU_CODE_SIZE = 200;
    private static final int DSP_FILE_SIZE = 262144;
    private static final int DSP_ID_ADDRESS = 262132;
    private static final int DSP_CODE_SIZE = 1400;
    private static final String STORE_PASSWORD = "konnect-cloud";

    private static FirmwareCloud sRunning;

    public final File folder;
    /** The path of every request served, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpsServer mServer;
    /** The HTTPS proxy: each CONNECT, whatever host it names, is tunnelled to mServer. */
    private final ServerSocket mProxy;
    private final ExecutorService mPool = Executors.newCachedThreadPool();

    /** Starts the cloud once for this JVM and points the proxy settings at it. */
    public static synchronized FirmwareCloud start() throws IOException {
        if (sRunning == null) {
            sRunning = new FirmwareCloud(Files.createTempDirectory("konnect-cloud").toFile());
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(sRunning.mProxy.getLocalPort()));
        sRunning.requests.clear();
        return sRunning;
    }

    private FirmwareCloud(File folder) throws IOException {
        this.folder = folder;
        File[] given = new File("stubs/cloud").listFiles();
        for (File file : given == null ? new File[0] : given) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        try (Reader reader = Files.newBufferedReader(new File(folder, "version.json").toPath(), StandardCharsets.UTF_8)) {
            CloudFirmwareCollection collection = new Gson().fromJson(reader, CloudFirmwareCollection.class);
            for (KonnectVersion release : collection.getAllFirmwares()) {
                for (int type = 0; type < 2; type++) {
                    FirmwareVersion image = release.get(type);
                    if (image != null) writeImage(new File(folder, nameOf(image.getUrl())), type, image.getVersion());
                }
            }
        }
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls(new File(Files.createTempDirectory("konnect-tls").toFile(), "cloud.p12"))));
        mServer.createContext("/", this::serve);
        mServer.setExecutor(mPool);
        mServer.start();
        mProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        mPool.execute(() -> {
            while (true) {
                try {
                    Socket client = mProxy.accept();
                    mPool.execute(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /**
     * keytool makes a key and certificate for the cloud's host names; the server presents them, and
     * the JVM's trust store is set to the same file, so the app's own TLS checks pass for it alone.
     */
    private static SSLContext tls(File store) throws IOException {
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=vendor.example", "-ext", "SAN=dns:app.vendor.example,dns:firmware.vendor.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Answers one CONNECT, then pipes its bytes both ways to the HTTPS server until either side ends. */
    private void tunnel(Socket client) {
        try (Socket ignored = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int last = 0, b; last != 0x0D0A0D0A; last = last << 8 | b) {
                if ((b = in.read()) < 0) return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            mPool.execute(() -> {
                try {
                    server.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException ignore) {
                    // the other direction closes both sockets
                } finally {
                    try {
                        client.close();
                    } catch (IOException ignore) {
                    }
                }
            });
            in.transferTo(server.getOutputStream());
        } catch (IOException ignore) {
            // the app dropped the connection
        }
    }

    private static String nameOf(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * A full MCU (64 KiB, the app at 0x6000 with APPV and the version 20 bytes in) or DSP image
     * (256 KiB, DSPV and the version at 262132), with a little code and 0xFF elsewhere.
     */
    public static void writeImage(File file, int type, String version) throws IOException {
        byte[] image = new byte[type == 0 ? MCU_FILE_SIZE : DSP_FILE_SIZE];
        Arrays.fill(image, (byte) 0xFF);
        byte[] code = new byte[type == 0 ? MCU_CODE_SIZE : DSP_CODE_SIZE];
        new Random(version.hashCode() * 31L + type).nextBytes(code);
        for (int i = 0; i < code.length; i++) code[i] &= 0x7F;
        byte[] header = new byte[12];
        System.arraycopy((type == 0 ? "APPV" : "DSPV").getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
        byte[] text = version.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, header, 4, Math.min(8, text.length));
        if (type == 0) {
            System.arraycopy(code, 0, image, MCU_APP_ADDRESS, MCU_ID_OFFSET);
            System.arraycopy(header, 0, image, MCU_APP_ADDRESS + MCU_ID_OFFSET, header.length);
            System.arraycopy(code, MCU_ID_OFFSET, image, MCU_APP_ADDRESS + MCU_ID_OFFSET + header.length, code.length - MCU_ID_OFFSET);
        } else {
            System.arraycopy(code, 0, image, 0, code.length);
            System.arraycopy(header, 0, image, DSP_ID_ADDRESS, header.length);
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.write(image);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        File file = new File(folder, nameOf(path));
        if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
