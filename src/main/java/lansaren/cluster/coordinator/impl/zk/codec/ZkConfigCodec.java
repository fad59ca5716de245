/*
 * Singleton codec for ZkGroupConfig: the private constructor hands the class token to the shared
 * base codec, and callers use INSTANCE.
 */
package lansaren.cluster.coordinator.impl.zk.codec;

import lansaren.cluster.coordinator.impl.zk.model.ZkGroupConfig;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ZkConfigCodec extends BaseJsonToBytesCodec<ZkGroupConfig> {
    public static final ZkConfigCodec INSTANCE = new ZkConfigCodec();

    private ZkConfigCodec() {
        super(ZkGroupConfig.class);
    }

}
