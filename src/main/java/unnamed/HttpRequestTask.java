/*
 * Runs on the worker thread that HttpRequest.requestText starts. It opens the stored URL, sends
 * the body as a UTF-8 POST when one is set, and reads the whole response. The response goes to the
 * screen's query method under the stored callback name; a failure instead sends "httperror" with
 * the callback name as its argument.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class HttpRequestTask implements Runnable {
   private final HttpRequest owner;

   HttpRequestTask(HttpRequest owner) {
      this.owner = owner;
   }

   public final void run() {
      // The values are copied once at the start of the run, so changes made to the fields after
      // this point do not affect this request.
      String callbackName = HttpRequest.getCallbackName(this.owner);
      String url = HttpRequest.getUrl(this.owner);
      String body = HttpRequest.getBody(this.owner);
      HttpConnection connection = null;
      InputStream stream = null;
      OutputStream output = null;
      StringBuffer buffer = new StringBuffer();

      try {
         connection = (HttpConnection)Connector.open(url);
         // A null body keeps the connection's default method; only a non-null body switches the
         // request to POST.
         if(body != null) {
            connection.setRequestMethod(HttpConnection.POST);
            output = connection.openOutputStream();
            output.write(body.getBytes("UTF-8"));
         }

         stream = connection.openInputStream();

         int read;
         // Each byte read is appended as one char with no charset decoding, so a two-byte UTF-8
         // character arrives as two chars.
         for(; (read = stream.read()) != -1; buffer.append((char)read)) {
            ;
         }
      } catch (Exception e) {
         HttpRequest.getCanvas(this.owner).query("httperror", callbackName);
         return;
      } finally {
         try {
            if(connection != null) {
               connection.close();
            }

            if(stream != null) {
               stream.close();
            }

            if(output != null) {
               output.close();
            }
         } catch (Exception e) {
            // A failure while closing also reports httperror without returning, so after a
            // successful read both httperror and the result callback are delivered.
            HttpRequest.getCanvas(this.owner).query("httperror", callbackName);
         }
      }

      // Reached only when the request succeeded; the catch returns before it.
      HttpRequest.getCanvas(this.owner).query(callbackName, buffer.toString());
   }
}
