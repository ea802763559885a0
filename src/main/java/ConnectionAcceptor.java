/** Server master thread, accepts connections and hands them off to workers.
  */
class ConnectionAcceptor extends Thread {
  private final PlainHttpServer m_server;
  ConnectionAcceptor(PlainHttpServer server) { m_server = server; }
  public void run() {
    while (true) {
      try {
        m_server.clientSocket = m_server.serverSocket.accept();
        // affix to end of pool
        synchronized (m_server.pool) {
          // Appending at the tail while workers remove index 0 serves connections in arrival
          // order.
          m_server.pool.add(m_server.pool.size(), m_server.clientSocket);
		  if (m_server.isVerbose()) System.out.println("*http accept pool: "+m_server.pool.size());
          m_server.pool.notifyAll();
        }
      } catch (Exception e) {
        // Other failures are ignored and accepting continues.
        if (m_server.serverSocket.isClosed()) return;  // a closed socket accepts nothing more
	  }
    }
  }
}
