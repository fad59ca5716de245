/*
 * Singleton codec for ZkGroupLock: the private constructor passes ZkGroupLock.class to the base
 * codec, so outside code reaches it only through INSTANCE.
 */
package lansaren.cluster.coordinator.impl.zk.codec;

import lansaren.cluster.coordinator.impl.zk.model.ZkGroupLock;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ZkGroupLockCodec extends BaseJsonToBytesCodec<ZkGroupLock> {
    public static final ZkGroupLockCodec INSTANCE = new ZkGroupLockCodec();

    private ZkGroupLockCodec() {
        super(ZkGroupLock.class);
    }

}
