/*
 * Singleton that asks a load-balancer URL for gateways and picks one at random. getService sends
 * the appId as a header and parses the JSON response. When the result code is 200 and a gateway
 * list is present, it replaces the cached list before choosing.
 */
package tech.ixdevel.sdk.client.util.lb;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import tech.ixdevel.sdk.client.exception.BaseLemonException;
import tech.ixdevel.sdk.client.net.HttpClientService;

public class LbUtil {
	private List<GatewayService> services = new ArrayList<GatewayService>();

	private static class Holder {
		public final static LbUtil instance = new LbUtil();
	}

	public static LbUtil getInstance() {
		return Holder.instance;
	}

	private LbUtil() {
	}

	/**
	 * Returns null for an empty response, a non-200 result or a missing list, and in those cases
	 * keeps the previous list.
	 */
	public synchronized GatewayService getService(String url, String appId) throws IOException, BaseLemonException {
		Map<String, String> headers = new HashMap<String, String>(1);
		headers.put("appId", appId);
		String response = HttpClientService.getInstance().syncGet(url, headers);
		if (response == null || response.isEmpty()) {
			return null;
		}
		LbResponse lbresp = JSON.parseObject(response, LbResponse.class);
		if (lbresp.getResult() != 200) {
			return null;
		}
		if (lbresp.getGateways() == null) {
			return null;
		}
		services = lbresp.getGateways();
		return pickOne();
	}

	private GatewayService pickOne() {
		if (services == null || services.size() <= 0) {
			return null;
		}
		if (services.size() == 1) {
			return services.get(0);
		}
		// With several gateways, each index from zero to size minus one is equally likely.
		int index = new Random().nextInt(services.size());
		return services.get(index);
	}
}
