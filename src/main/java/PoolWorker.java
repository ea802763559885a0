/*
 * Loops forever: it waits on the shared pool until a socket is queued, removes the oldest under
 * the pool lock, and starts a new thread running a SocketRequestHandler on that socket.
 */
import java.net.Socket;

class PoolWorker extends Thread {
  private final PlainHttpServer m_server;
  PoolWorker(PlainHttpServer server) { m_server = server; }
  public void run() {
    while (true) {
      try {
        // retrieve next connection
        synchronized (m_server.pool) {
          while (m_server.pool.isEmpty()) {
            try {
              m_server.pool.wait();
            } catch (InterruptedException e) { }
          }
			// handle
			(new Thread(new SocketRequestHandler(m_server.getTags(), (Socket)m_server.pool.remove(0)))).start();
        }
      } catch (Exception e) {
        if (m_server.isVerbose()) e.printStackTrace();
      }
    }
  }
}
