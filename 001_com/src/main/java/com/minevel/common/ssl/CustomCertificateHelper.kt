/*
 * Builds TLS socket factories that trust the platform's default certificate authorities plus the
 * one PEM certificate embedded below. createTrustManagerFactory copies every default issuer into a
 * fresh key store, adds the embedded certificate, and builds a trust manager factory from that
 * store. getSSLSocketFactory wraps that factory in a TLS SSLContext and returns its socket
 * factory. No state is kept between calls.
 */
package com.minevel.common.ssl

import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.jvm.JvmStatic

class CustomCertificateHelper {
    companion object ISRGRootCAs {
        /**
         * Parsed at each call by createTrustManagerFactory and stored under the alias "ISRG Root
         * X1". trimIndent strips the leading and trailing blank lines around the PEM block.
         */
        val pem = """
-----BEGIN CERTIFICATE-----
MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw
TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh
cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4
WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu
ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY
MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc
h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+
0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U
A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW
T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH
B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC
B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv
KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn
OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn
jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw
qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI
rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV
HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq
hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL
ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ
3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK
NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5
ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur
TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC
jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc
oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq
4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA
mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d
emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=
-----END CERTIFICATE-----
""".trimIndent()

        private fun createTrustManagerFactory(): TrustManagerFactory {
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with a null stream creates an empty, usable key store; setCertificateEntry
            // fails on a store that has not been loaded.
            keyStore.load(null, null)

            // add defaults
            val defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            val trustFactory = TrustManagerFactory.getInstance(defaultAlgorithm)
            // A null key store makes the factory use the platform's default trust store, which is
            // where the default issuers come from.
            trustFactory.init(null as KeyStore?)
            // Each alias combines the trust-manager index and the certificate index, so no entry
            // overwrites another. The cast throws if a default trust manager is not an
            // X509TrustManager.
            trustFactory.trustManagers.forEachIndexed { i, trustManager ->
                (trustManager as X509TrustManager).acceptedIssuers.forEachIndexed { j, certificate ->
                    keyStore.setCertificateEntry("Default certificate $i-$j", certificate)
                }
            }

            // add ISRG Root X1
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val cert = certificateFactory.generateCertificate(pem.toByteArray().inputStream())
            keyStore.setCertificateEntry("ISRG Root X1", cert)

            val result = TrustManagerFactory.getInstance(defaultAlgorithm)
            // The key store now holds both the defaults and the embedded certificate, so chains
            // ending at either are accepted.
            result.init(keyStore)
            return result
        }

        /**
         * Each call builds a new key store and context. JvmStatic lets Java call this as
         * CustomCertificateHelper.getSSLSocketFactory().
         */
        @JvmStatic
        fun getSSLSocketFactory(): SSLSocketFactory {
            val factory = createTrustManagerFactory()
            val sslContext = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // leaves the default source in use.
            sslContext.init(null, factory.trustManagers, null)
            return sslContext.socketFactory
        }
    }
}
