package tech.ixdevel.sdk.client.util.lb;

/**
 * One gateway of the load balancer's list: {"host":"...","port":9000}.
 */
public class GatewayService {
	private String host;
	private int port;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
