/*
 * Starts a background HTTP request on a new worker thread and keeps the request details that the
 * worker task reads back through the static accessors. Each request call overwrites the shared
 * fields and replaces the worker, so isRunning reports only on the most recent thread.
 */
package unnamed;

public final class HttpRequest {
   private String url;
   private String callbackName;
   private GameScreen canvas;
   private String body;
   private byte[] payload;
   private Thread worker;

   public final boolean isRunning() {
      // False until a request has started; after that, true only while the latest worker thread is
      // still alive.
      return this.worker == null?false:this.worker.isAlive();
   }

   public final void requestText(GameScreen screen, String callbackName, String url, String body) {
      this.canvas = screen;
      this.callbackName = callbackName;
      this.url = url;
      this.body = body;
      this.worker = new Thread(new HttpRequestTask(this));
      this.worker.start();
   }

   public final void requestBytes(GameScreen screen, String callbackName, String url, byte[] data) {
      this.canvas = screen;
      this.callbackName = callbackName;
      this.url = url;
      this.payload = null;
      // requestBytes uses HttpTask, while requestText uses HttpRequestTask.
      this.worker = new Thread(new HttpTask(this));
      this.worker.start();
   }

   /**
    * These package-level accessors let the worker task read the fields that were stored before its
    * thread started.
    */
   static String getCallbackName(HttpRequest request) {
      return request.callbackName;
   }

   static String getUrl(HttpRequest request) {
      return request.url;
   }

   static String getBody(HttpRequest request) {
      return request.body;
   }

   static GameScreen getCanvas(HttpRequest request) {
      return request.canvas;
   }

   static byte[] getPayload(HttpRequest request) {
      return request.payload;
   }
}
