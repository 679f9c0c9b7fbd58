// A test script as onehub-test runs it (-s), with the toolkit from classpath/enttoolkit.jar: makes a
// content key through the CMS security provider, wraps it for an RSA key and unwraps it, and traces it.
import com.solrator.toolkit.tracing.OutputStreamTraceLog
import com.solrator.toolkit.tracing.TraceLevel
import com.solrator.toolkit.tracing.TraceLogFactory
import iaik.asn1.structures.AlgorithmID
import iaik.cms.SecurityProvider

import java.security.KeyPairGenerator
import java.security.MessageDigest

class ToolkitScript {

    @Test
    void wrapsAContentKeyThroughTheToolkit() {
        def log = TraceLogFactory.getInstance().getTraceLogInstance("onehub.toolkit", "ToolkitScript")
        def trace = new ByteArrayOutputStream()
        ((OutputStreamTraceLog) log).setStream(trace)
        log.setTraceLevel(TraceLevel.FINE)

        def keys = KeyPairGenerator.getInstance("RSA").with { initialize(2048); generateKeyPair() }
        def provider = SecurityProvider.getSecurityProvider()
        def contentKey = provider.getKeyGenerator(AlgorithmID.aes_256_CBC, -1).generateKey()
        byte[] wrapped = provider.encryptKey(contentKey, AlgorithmID.rsaEncryption, keys.public)
        def unwrapped = provider.decryptKey(wrapped, AlgorithmID.rsaEncryption, keys.private)
        log.trace("unwrapped a ${unwrapped.encoded.length * 8}-bit key", TraceLevel.FINE)

        assertArrayEquals(contentKey.encoded, unwrapped.encoded)
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(wrapped),
            provider.getMessageDigest(AlgorithmID.sha256).digest(wrapped))
        assertTrue(trace.toString().contains("[ToolkitScript] unwrapped a 256-bit key"))
    }
}
