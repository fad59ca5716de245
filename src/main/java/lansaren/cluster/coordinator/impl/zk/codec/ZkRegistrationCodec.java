/*
 * Singleton codec for ZkRegistration: the private constructor gives ZkRegistration.class to the
 * base codec, and all outside callers share the one INSTANCE.
 */
package lansaren.cluster.coordinator.impl.zk.codec;

import lansaren.cluster.coordinator.impl.zk.model.ZkRegistration;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ZkRegistrationCodec extends BaseJsonToBytesCodec<ZkRegistration> {
    public static final ZkRegistrationCodec INSTANCE = new ZkRegistrationCodec();

    private ZkRegistrationCodec() {
        super(ZkRegistration.class);
    }

}
