/* Stand-in for the host platform's e-mail template processor: the template (UTF-8) has its ${...} parts filled by
 * the environment; the subject is a first line "Assunto:"/"Subject:" or the HTML <title>; images embedded as
 * data URIs become attachments referenced by cid. */
package br.com.meldaria.modelcore.comercial.processors;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EMailProcessor {

    private static final Pattern SUBJECT_LINE = Pattern.compile("^\\s*(?:Assunto|Subject)\\s*:\\s*(.*?)\\r?\\n", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DATA_IMG = Pattern.compile("src\\s*=\\s*([\"'])data:([\\w/+.-]+);base64,([A-Za-z0-9+/=\\s]+)\\1",
            Pattern.CASE_INSENSITIVE);

    private final EnvironmentProcessor environment;

    public EMailProcessor(EnvironmentProcessor environment) {
        this.environment = environment;
    }

    public Message process(InputStream in) throws Exception {
        String text = environment.expand(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        Message msg = new Message();
        Matcher m = SUBJECT_LINE.matcher(text);
        if (m.find()) {
            msg.subject = m.group(1).trim();
            text = text.substring(m.end());
        } else {
            Matcher t = TITLE.matcher(text);
            if (t.find()) {
                msg.subject = t.group(1).trim();
            }
        }
        StringBuffer body = new StringBuffer();
        Matcher img = DATA_IMG.matcher(text);
        int n = 0;
        while (img.find()) {
            String mime = img.group(2);
            String cid = "img" + (++n);
            Attachment a = new Attachment();
            a.mimeType = mime;
            a.fileName = cid + "." + mime.substring(mime.indexOf('/') + 1);
            a.data = Base64.getMimeDecoder().decode(img.group(3));
            msg.images.put(cid, a);
            img.appendReplacement(body, Matcher.quoteReplacement("src=" + img.group(1) + "cid:" + cid + img.group(1)));
        }
        img.appendTail(body);
        msg.body = body.toString();
        return msg;
    }

    public static class Message {
        private String subject;
        private String body;
        private final Map<String, Attachment> images = new LinkedHashMap<>();

        public String getSubject() {
            return subject;
        }

        public String getBody() {
            return body;
        }

        public Map<String, Attachment> getImages() {
            return images;
        }
    }

    public static class Attachment {
        private String fileName;
        private byte[] data;
        private String mimeType;

        public String getFileName() {
            return fileName;
        }

        public byte[] getData() {
            return data;
        }

        public String getMimeType() {
            return mimeType;
        }
    }
}
