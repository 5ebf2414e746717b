/*
 * Builds one shared SSLSocketFactory whose trust store holds the platform's default trusted
 * issuers plus one extra root certificate embedded as PEM text. getOrCreateSocketFactory is the
 * entry point: on its first successful call it runs createTrustManagerFactory, wraps the resulting
 * trust managers in a TLS SSLContext, and caches the context's socket factory in a volatile
 * companion field that later calls return directly. isCertPathValidationFailure is a separate
 * helper that reports whether an error has a certificate path validation failure anywhere in its
 * cause chain. All state lives in the companion object, so every subclass shares the one cached
 * factory.
 */
package com.minevel.common.ssl

import com.minevel.common.MinevelLogger

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertPathValidatorException
import java.security.cert.Certificate
import java.security.cert.CertificateFactory

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import kotlin.text.Charsets

/**
 * Declares no instance members, so its behavior is reached only through the companion object.
 */
internal abstract class SslSocketProvider {

    companion object {
        /**
         * Volatile so that the lock-free read in getOrCreateSocketFactory sees a factory that
         * another thread has fully built and stored inside the lock.
         */
        @Volatile
        private var socketFactory: SSLSocketFactory? = null
        /**
         * trimIndent strips the shared leading indentation from every line before
         * createTrustManagerFactory parses the text as X.509.
         */
        private val rootCertificatePem =
            """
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

        @Suppress("ComplexCondition", "TooGenericExceptionCaught", "SwallowedException")
        private fun createTrustManagerFactory(): TrustManagerFactory {
            // Add default certs and root cert to the trust store, then create and init
            // a TrustManagerFactory from it.
            val androidCAStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with null creates an empty store; setCertificateEntry throws
            // KeyStoreException on a store that has not been loaded.
            androidCAStore.load(null, null)

            // loading the os default certificates
            val defaultAlg = TrustManagerFactory.getDefaultAlgorithm()
            val originalTmf = TrustManagerFactory.getInstance(defaultAlg)
            // A null KeyStore makes this factory use the platform's default trust store, which is
            // then copied entry by entry below.
            originalTmf.init(null as KeyStore?)

            // aggregate certs to TrustStore
            val trustManagers = originalTmf.trustManagers
            for (i in trustManagers.indices) {
                // The cast sits outside the try, so a trust manager that is not an
                // X509TrustManager makes the whole method throw.
                val acceptedIssuers = (trustManagers[i] as X509TrustManager).acceptedIssuers
                for (j in acceptedIssuers.indices) {
                    val cert = acceptedIssuers[j]
                    try {
                        // Android use X509 cert
                        val alias = "Default certificate ${i}_$j"
                        // Both indices are in the alias so issuers from different trust managers
                        // do not overwrite each other, e.g. manager 0, issuer 3 gives "Default
                        // certificate 0_3".
                        androidCAStore.setCertificateEntry(alias, cert)
                    } catch (e: Throwable) {
                        // A rejected entry is logged and skipped, so the remaining issuers are
                        // still added.
                        MinevelLogger.Loggers.w(e, "Add default certificate failed")
                    }
                }
            }

            val cf = CertificateFactory.getInstance("X.509")
            val isrgRootCert = rootCertificatePem.toByteArray(Charsets.UTF_8)
            // A malformed PEM throws here, before socketFactory is assigned, so the cache stays
            // empty and the next call tries again.
            val certificate: Certificate = cf.generateCertificate(ByteArrayInputStream(isrgRootCert))
            // loading the ISRG root certificate
            androidCAStore.setCertificateEntry("ISRG Root X1", certificate)
            // creating a TrustManagerFactory that trusts the default and ISRG Root certificates
            val tmf = TrustManagerFactory.getInstance(defaultAlg)
            // The resulting trust managers accept only chains that end at an entry in this
            // combined store.
            tmf.init(androidCAStore)
            return tmf
        }

        fun getOrCreateSocketFactory(): SSLSocketFactory {
            // Fast path: once a factory is cached it is returned without taking the lock.
            socketFactory?.let { return it }

            synchronized(this) {
                // Re-read under the lock because another thread may have stored a factory between
                // the check above and acquiring the lock; without this, two factories could be
                // built.
                var sslSocketFactory = socketFactory
                if (sslSocketFactory == null) {
                    MinevelLogger.Loggers.d("Creating SSLSocketFactory (first time only)")
                    val trustManagerFactory = createTrustManagerFactory()
                    // Create an SSL context that uses the combined trust store
                    val serverSslContext: SSLContext = SSLContext.getInstance("TLS")
                    // Null key managers mean no client certificate is offered, and a null
                    // SecureRandom selects the default source.
                    serverSslContext.init(null, trustManagerFactory.trustManagers, null)
                    sslSocketFactory = serverSslContext.socketFactory
                    // Stored only after the context is fully initialised, so readers never see a
                    // partly built factory.
                    socketFactory = sslSocketFactory
                }
                return sslSocketFactory
            }
        }

        // Walks the cause chain looking for a CertPathValidatorException.
        tailrec fun isCertPathValidationFailure(e: Throwable?): Boolean {
            // Reaching the end of the chain means no match; an error wrapping one that wraps a
            // CertPathValidatorException returns true on the third call.
            if (e == null) return false
            if (e is CertPathValidatorException) return true
            return isCertPathValidationFailure(e.cause)
        }
    }
}
