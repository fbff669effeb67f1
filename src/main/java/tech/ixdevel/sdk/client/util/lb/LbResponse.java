/*
 * Holds the load balancer's parsed answer: result is a status code, 200 when hosts are listed, and
 * gateways holds those hosts with their ports.
 */
package tech.ixdevel.sdk.client.util.lb;

import java.util.List;

/**
 * The load balancer's answer: {"result":200,"gateways":[{"host":"...","port":9000}]}.
 */
public class LbResponse {
	private int result;
	private List<GatewayService> gateways;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public List<GatewayService> getGateways() {
		return gateways;
	}

	public void setGateways(List<GatewayService> gateways) {
		this.gateways = gateways;
	}
}
