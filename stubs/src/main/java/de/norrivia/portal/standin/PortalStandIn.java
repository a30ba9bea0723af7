/*
 * STAND-IN: Dies ist nicht das Portal "Mein NORRIVIA", sondern ein kleiner Ersatz dafuer, weil das echte
 * Portal von hier aus nicht erreichbar ist. Tests und Beispiel laufen gegen ihn. Er lauscht nur auf localhost,
 * beantwortet die JSON-Aktionen, die PortalRequestBuilder baut, so wie PortalImpl sie erwartet (aus jeder Anfrage
 * berechnet, mit einer eigenen CA, die beim Start erzeugt wird), und liefert per GET die Dateien eines Ordners.
 *
 * Start: java ... de.norrivia.portal.standin.PortalStandIn PORT ORDNER
 */
package de.norrivia.portal.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStandIn {

    private final HttpServer server;
    private final Path folder;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X500Name caName = new X500Name("CN=NORRIVIA Stand-in CA");
    private final Map<String, Set<String>> trustedRandoms = new HashMap<>();
    private final Map<String, byte[]> certificateReplies = new HashMap<>();
    private final Map<String, List<X509Certificate>> certificates = new HashMap<>();
    private final Map<String, Delivery> deliveries = new HashMap<>();

    /** Die Dokumente, wie sie für ein Request-Token ausgeliefert werden, und ihre RecipientInfos */
    private record Delivery(JSONArray documents, JSONArray recipientInfos) {
    }

    private PortalStandIn(int port, Path folder) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.caKeys = generator.generateKeyPair();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Startet den Stand-in auf localhost.
     *
     * @param port   Port, 0 für einen freien
     * @param folder Ordner der Dateien, die per GET ausgeliefert werden (Dokumente in documents/)
     */
    public static PortalStandIn start(int port, Path folder) throws Exception {
        return new PortalStandIn(port, folder);
    }

    public static void main(String[] args) throws Exception {
        PortalStandIn standIn = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Portal-Stand-in läuft unter " + standIn.getUrl() + " mit den Dateien aus " + standIn.folder);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if ("GET".equals(exchange.getRequestMethod())) {
                Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
                return;
            }
            JSONObject response;
            try {
                response = answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                response.put("returnCode", "0");
            } catch (Exception e) {
                response = new JSONObject().put("returnCode", "1")
                        .put("errorMessage", "Anfrage abgelehnt: " + e.getMessage())
                        .put("sessionTicket", UUID.randomUUID().toString());
            }
            byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private JSONObject answer(JSONObject request) throws Exception {
        String token = request.optString("requestToken");
        if (token.isEmpty()) {
            throw new IllegalArgumentException("requestToken fehlt");
        }
        String aktion = request.optString("aktion");
        switch (aktion) {
            case "TrustedRandom": {
                byte[] value = new byte[32];
                random.nextBytes(value);
                String trustedRandom = Base64.getEncoder().encodeToString(value);
                trustedRandoms.computeIfAbsent(token, t -> new HashSet<>()).add(trustedRandom);
                return new JSONObject().put("trustedRandom", trustedRandom);
            }
            case "BeantrageZertifikate":
            case "VerlaengereZertifikate": {
                List<byte[]> requests = new ArrayList<>();
                JSONArray list = request.optJSONArray("certificateRequests");
                if (list != null) {
                    list.forEach(entry -> requests.add(Base64.getDecoder().decode(entry.toString())));
                } else {
                    requests.add(Base64.getDecoder().decode(request.getString("authenticatedCertificateRequests")));
                }
                List<X509Certificate> issued = new ArrayList<>();
                for (byte[] csr : requests) {
                    issued.add(issue(new PKCS10CertificationRequest(csr)));
                }
                CMSSignedDataGenerator bundle = new CMSSignedDataGenerator();
                bundle.addCertificates(new JcaCertStore(issued));
                byte[] reply = bundle.generate(new CMSAbsentContent()).getEncoded();
                certificateReplies.put(token, reply);
                remember(token, issued);
                return new JSONObject().put("certificateReply", Base64.getEncoder().encodeToString(reply));
            }
            case "ImportiereZertifikate": {
                byte[] reply = certificateReplies.get(token);
                if (reply == null) {
                    throw new IllegalArgumentException("kein certificateReply für dieses Request-Token");
                }
                return new JSONObject().put("certificateReply", Base64.getEncoder().encodeToString(reply));
            }
            case "RegistriereZertifikate": {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                List<X509Certificate> registered = new ArrayList<>();
                JSONArray list = request.optJSONArray("certificates");
                List<String> encoded = list != null
                        ? list.toList().stream().map(String::valueOf).toList()
                        : List.of(request.getString("authenticatedCertificates"));
                for (String certificate : encoded) {
                    factory.generateCertificates(new ByteArrayInputStream(Base64.getDecoder().decode(certificate)))
                            .forEach(c -> registered.add((X509Certificate) c));
                }
                if (registered.isEmpty()) {
                    throw new IllegalArgumentException("keine Zertifikate");
                }
                remember(token, registered);
                return new JSONObject();
            }
            case "DownloadDokumente":
                return new JSONObject().put("documents", deliver(token).documents());
            case "DownloadRecipientInfos":
                return new JSONObject().put("recipientInfos", deliver(token).recipientInfos());
            case "NorriviaFitNorriviaXmlTest": {
                byte[] xml = Base64.getDecoder().decode(request.getString("signedNorriviaXml"));
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
                return new JSONObject();
            }
            case "PruefeAktivierungsdaten":
                if (request.optString("aktivierungsID").isEmpty() || request.optString("mac").isEmpty()) {
                    throw new IllegalArgumentException("aktivierungsID oder mac fehlt");
                }
                if (!trustedRandoms.getOrDefault(token, Set.of()).contains(request.optString("trustedRandom"))) {
                    throw new IllegalArgumentException("trustedRandom wurde nicht für dieses Request-Token vergeben");
                }
                return new JSONObject();
            default:
                throw new IllegalArgumentException("unbekannte Aktion " + aktion);
        }
    }

    private X509Certificate issue(PKCS10CertificationRequest csr) throws Exception {
        Date now = new Date();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caName, new BigInteger(64, random),
                now, new Date(now.getTime() + 365L * 24 * 3600 * 1000), csr.getSubject(), csr.getSubjectPublicKeyInfo());
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
        X509CertificateHolder holder = builder.build(signer);
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private void remember(String token, List<X509Certificate> issuedOrRegistered) {
        certificates.computeIfAbsent(token, t -> new ArrayList<>()).addAll(issuedOrRegistered);
        deliveries.remove(token);
    }

    /**
     * Die Dokumente aus documents/, gzip-komprimiert und, wenn für das Request-Token ein Zertifikat bekannt ist,
     * für das zuletzt bekannte verschlüsselt; einmal je Request-Token erzeugt.
     */
    private Delivery deliver(String token) throws Exception {
        Delivery delivery = deliveries.get(token);
        if (delivery != null) {
            return delivery;
        }
        List<X509Certificate> known = certificates.getOrDefault(token, List.of());
        delivery = new Delivery(new JSONArray(), new JSONArray());
        List<Path> files;
        try (Stream<Path> list = Files.list(folder.resolve("documents"))) {
            files = list.sorted().toList();
        }
        for (Path file : files) {
            String documentID = "DOK-" + (delivery.documents().length() + 1);
            String filename = file.getFileName().toString();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped); InputStream in = Files.newInputStream(file)) {
                in.transferTo(gzip);
            }
            byte[] content = zipped.toByteArray();
            if (!known.isEmpty()) {
                CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
                generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(known.get(known.size() - 1)));
                CMSEnvelopedData envelope = generator.generate(new CMSProcessableByteArray(content),
                        new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build());
                content = envelope.getEncoded();
                EnvelopedData asn1 = EnvelopedData.getInstance(envelope.toASN1Structure().getContent());
                delivery.recipientInfos().put(new JSONObject()
                        .put("documentID", documentID)
                        .put("filename", filename)
                        .put("recipientInfos", Base64.getEncoder().encodeToString(asn1.getRecipientInfos().getEncoded()))
                        .put("contentEncryptionAlgorithmIdentifier", envelope.getEncryptionAlgOID()));
            }
            delivery.documents().put(new JSONObject()
                    .put("documentID", documentID)
                    .put("filename", filename)
                    .put("contentType", filename.endsWith(".pdf") ? "application/pdf"
                            : filename.endsWith(".xml") ? "application/xml" : "text/plain")
                    .put("contentEncoding", "gzip")
                    .put("contentEncrypted", !known.isEmpty())
                    .put("document", Base64.getEncoder().encodeToString(content)));
        }
        deliveries.put(token, delivery);
        return delivery;
    }
}
