package ai.tordevel.integration.client;

import java.util.List;
import java.util.Map;

/**
 * Carries out one "http.request" frame that arrived through the tunnel.
 */
public interface TunnelHttpExecutor {

    TunnelHttpResponse execute(TunnelHttpRequest request) throws Exception;

    class TunnelHttpRequest {
        private String requestId;
        private String method;
        private String url;
        private Map<String, List<String>> headers;
        private byte[] body;

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String, List<String>> headers) {
            this.headers = headers;
        }

        public byte[] getBody() {
            return body;
        }

        public void setBody(byte[] body) {
            this.body = body;
        }
    }

    /**
     * Body and error start empty, so a refusal that sets only its error still makes a response
     * frame.
     */
    class TunnelHttpResponse {
        private String requestId;
        private int status;
        private Map<String, List<String>> headers;
        private byte[] body = new byte[0];
        private String error = "";

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String, List<String>> headers) {
            this.headers = headers;
        }

        public byte[] getBody() {
            return body;
        }

        public void setBody(byte[] body) {
            this.body = body;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }
    }
}
