/*
 * Keeps two certificates in the Android keystore: a signing certificate stored with its private
 * key under one alias, and a bio certificate stored without a key under another. Either can be
 * self-signed from a CertCreateDTO, imported from PKCS#12 or X.509 input, read back as a
 * CertInfoDTO, or deleted. For the bio cert, the private key goes only into a password-protected
 * PKCS#12 file. Each keystore access opens and loads a fresh AndroidKeyStore instance, so no
 * keystore state is kept between calls. A bundled asset certificate fills the bio slot when
 * construction finds it empty and whenever deleteBioCertAndGetDefaultBioCert runs.
 */
package de.melrobex.mobile.signosign.cert

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.exceptions.BioCertSaveException
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.util.LogConfigurator
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Collections
import java.util.Date
import java.util.Random
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.jcajce.provider.asymmetric.rsa.KeyPairGeneratorSpi
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder

class CertificateManager(context: Context) {
    /**
     * Marks which keystore entry a CertInfoDTO was built from; value holds the numeric code, 1 for
     * signing and 2 for bio.
     */
    enum class CertTyp(val value: Int) {
        SIGN_CERT(1),
        BIO_CERT(2)
    }

    private val logger = Logger.getLogger("global")
    private val signingCertAlias = "signingCertAlias"
    private val bioCertAlias = "bioCertAlias"
    private val androidKeyStoreInstance = "AndroidKeyStore"
    /**
     * Unit label appended after the modulus bit count in CertInfoDTO.keyLength, read once from
     * resources at construction.
     */
    private val bitString = context.getString(R.string.bit)


    /**
     * The constructor returns before this check finishes, so a read right after construction can
     * still find no bio cert; the viewer hands the certificates to the SDK again before signing.
     */
    init {
        storeBioCertToKeyStoreIfNeededAsync(context)
    }

    //Stores the default bio cert in the background
    private fun storeBioCertToKeyStoreIfNeededAsync(context: Context){
        // MainScope starts on the main thread, and storeBioCertToKeyStoreIfNeeded moves the
        // keystore work off it; the launched job is not kept, so nothing can await or cancel it.
        MainScope().launch {
            storeBioCertToKeyStoreIfNeeded(context)
        }
    }

    //Stores the default bio cert if the keystore has none
    private suspend fun storeBioCertToKeyStoreIfNeeded(context: Context){
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            // getBioCertificateFromKeystore returns null both for a missing entry and for a failed
            // read, so a read error also leads to writing the default cert.
            if (getBioCertificateFromKeystore() == null) {
                storeDefaultBioCertToKeyStore(context)
            }
        }
    }



    /**
     * The key pair is created inside the Android keystore under the signing alias, then that alias
     * is rewritten with the same key and the self-signed certificate as its chain. Any failure is
     * logged and rethrown unchanged.
     */
    fun createStoreSignCertToKeyStore(certCreateDTO: CertCreateDTO) {
        try {
            val keyPair = generateSignCertKeyPair(certCreateDTO.keyLength.toInt())
            val x509Certificate = generateX509Certificate(keyPair,certCreateDTO)
            val privateKey = keyPair.private
            storePrivateKeyAndSignCertToKeyStore(privateKey,x509Certificate)
        }catch (e: Exception){
            LogConfigurator.log(logger, Level.SEVERE, e.localizedMessage)
            throw e
        }
    }

    /**
     * Replaces the bio cert with a new self-signed one and writes its key and certificate to
     * bioPkcs12File under password. The previous bio cert is read first so the catch block can put
     * it back if a later step fails; if that restore fails too, the restore error is thrown
     * instead of the original one.
     */
    fun createBioCertStoreToKeyStore(certCreateDTO: CertCreateDTO, password:String, bioPkcs12File: File) {
        var currentDefaultBioCert : X509Certificate? = null
        try{
            currentDefaultBioCert = getBioCertificateFromKeystore()
            deleteBioCertificate()

            val keyPair = generateBioCertKeyPair(certCreateDTO.keyLength.toInt())
            val x509Certificate = generateX509Certificate(keyPair, certCreateDTO)
            val privateKey = keyPair.private

            // The keystore entry is written before the file, so a failing file write still rolls
            // the entry back to the previous cert.
            storeBioCertToKeyStore(x509Certificate)
            createBioCertAsPKCS12File(privateKey,x509Certificate,password,bioPkcs12File)
        }
        catch (e: Exception){
            LogConfigurator.log(logger, Level.SEVERE, e.localizedMessage)

            try {
                storeBioCertToKeyStore(currentDefaultBioCert)
            } catch (ex: Exception) {
                LogConfigurator.log(logger,Level.SEVERE,"An error occured by restoring the bio cert to keystore." + e.localizedMessage)
                throw ex
            }
            throw e
        }
    }

    /**
     * The chain holds only this certificate, and any existing entry under the signing alias is
     * overwritten. Errors are rethrown as a plain Exception whose message is the class name
     * followed by the original message.
     */
    private fun storePrivateKeyAndSignCertToKeyStore(privateKey: PrivateKey, certificate: Certificate){
        try{
            val keyStore = KeyStore.getInstance(androidKeyStoreInstance)
            keyStore.load(null)
            keyStore.setKeyEntry(signingCertAlias, privateKey, null,
                arrayOf(certificate))
        }catch (e: Exception) {
            throw Exception("Error when saving private key and certificate in the keystore: " + e.javaClass.name + e.localizedMessage)
        }
    }

    /**
     * A certificate-only entry, so the bio alias never holds a private key.
     */
    private fun storeBioCertToKeyStore(certificate: Certificate?){
        try{
            val keyStore = KeyStore.getInstance(androidKeyStoreInstance)
            keyStore.load(null)
            keyStore.setCertificateEntry(bioCertAlias,certificate)
        }catch (e: Exception) {
            throw Exception("Error when saving biometric certificate in the keystore: " + e.javaClass.name + e.localizedMessage)
        }
    }

    /**
     * The keystore keeps the private key under the signing alias, limited to SHA-256 with RSA
     * PKCS#1 padding for signing and verifying, with no user authentication required.
     */
    private fun generateSignCertKeyPair(keySize: Int): KeyPair {
        try{
            val keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, androidKeyStoreInstance)
            val builder = KeyGenParameterSpec.Builder(
                signingCertAlias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            builder.setKeySize(keySize)
            builder.setDigests(KeyProperties.DIGEST_SHA256)
            builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            builder.setUserAuthenticationRequired(false)
            keyPairGenerator.initialize(builder.build())

            return keyPairGenerator.generateKeyPair()
        }catch (e: Exception) {
            throw Exception("Error during keypair creation: " + e.javaClass.name + e.localizedMessage)
        }
    }

    /**
     * This pair is generated outside the Android keystore, so the private key is an ordinary
     * in-memory object that can be written to the PKCS#12 file.
     */
    private fun generateBioCertKeyPair(keySize: Int): KeyPair {
        try{
            val keyPairGenerator = KeyPairGeneratorSpi.getInstance("RSA")
            keyPairGenerator.initialize(keySize)
            return keyPairGenerator.generateKeyPair()
        }catch (e: Exception) {
            throw Exception("Error during keypair creation: " + e.javaClass.name + e.localizedMessage)
        }
    }

    private fun generateX509Certificate(keyPair: KeyPair, certCreateDTO: CertCreateDTO): X509Certificate{
        try {
            // Validity starts now in local time and runs validityPeriod whole calendar years; a
            // validityPeriod of 3 puts notAfter exactly three years after notBefore.
            val now = LocalDateTime.now()
            val then = now.plusYears(certCreateDTO.validityPeriod.toLong())
            val startDate: Date = Date.from(now.atZone(ZoneId.systemDefault()).toInstant())
            val endDate: Date = Date.from(then.atZone(ZoneId.systemDefault()).toInstant())
            // Random non-negative serial below 2^64; getBioCertInfoDTO compares serials to tell a
            // generated cert from the default one.
            val serialNumber = BigInteger(64, Random())

            //Create X500 name
            var name = ""
            // Only non-empty fields are added, each escaped and followed by a comma; name "A, B"
            // with countryCode "DE" gives "CN=A\, B,C=DE," before the last comma is dropped.
            if (certCreateDTO.name.isNotEmpty()) name += "CN=" + escapeDNValue(certCreateDTO.name) + ","
            if (certCreateDTO.company.isNotEmpty()) name += "O=" + escapeDNValue(certCreateDTO.company) + ","
            if (certCreateDTO.location.isNotEmpty()) name += "L=" + escapeDNValue(certCreateDTO.location) + ","
            if (certCreateDTO.city.isNotEmpty()) name += "ST=" + escapeDNValue(certCreateDTO.city) + ","
            if (certCreateDTO.countryCode.isNotEmpty()) name += "C=" + escapeDNValue(certCreateDTO.countryCode) + ","
            if (certCreateDTO.email.isNotEmpty()) name += "EMAILADDRESS=" + escapeDNValue(certCreateDTO.email) + ","
            name = name.dropLast(1)

            // Subject and issuer are the same name, so the certificate is self-signed by its own
            // key pair.
            val builder = JcaX509v3CertificateBuilder(
                X500Name(name),
                serialNumber,
                startDate,
                endDate,
                X500Name(name),
                keyPair.public,
            )

            // For the signing pair the private key lives in the Android keystore, so signing runs
            // through that key.
            val signature = JcaContentSignerBuilder("SHA256WithRSAEncryption").build(keyPair.private)
            val cert = builder.build(signature)

            // Converts the Spongy Castle holder into a standard X509Certificate that the keystore
            // accepts.
            return JcaX509CertificateConverter().getCertificate(cert)
        }catch (e: Exception) {
            throw Exception("Error during certificate creation: " + e.javaClass.name +e.localizedMessage)
        }
    }

    /**
     * Returns null when no signing entry with a private key exists or it cannot be read.
     */
    fun getSigningCertInfoDTO() : CertInfoDTO?{
        val cert = getSigningCertFromKeyStore()
        if(cert == null) return null
        val info = getCertInfoDTOFromCertificate(cert)
        info.certTyp = CertTyp.SIGN_CERT
        return info
    }

    /**
     * With shouldDefaultBioCertCheck, isDefaultBioCert is true only when the stored serial equals
     * the asset certificate's serial; without the check the cert is marked default
     * unconditionally. Returns null when no bio cert is stored.
     */
    fun getBioCertInfoDTO(context: Context, shouldDefaultBioCertCheck: Boolean) : CertInfoDTO?{
        val cert = getBioCertificateFromKeystore()
        if(cert == null) return null
        val info = getCertInfoDTOFromCertificate(cert)
        if(shouldDefaultBioCertCheck) {
            // The asset is read and parsed again on every call that has the check enabled.
            val defaultBioCert = loadDefaultBioCertFromFile(context)
            val defaultBioCertInfo = getCertInfoDTOFromCertificate(defaultBioCert as X509Certificate)
            info.isDefaultBioCert = info.serialNumber == defaultBioCertInfo.serialNumber
        }else{
            info.isDefaultBioCert = true
        }
        info.certTyp = CertTyp.BIO_CERT
        return info
    }

    /**
     * Any failure is logged and handled like a missing entry, giving null.
     */
    private fun getBioCertificateFromKeystore(): X509Certificate?{
        val keyStore: KeyStore
        try {
            keyStore = KeyStore.getInstance(androidKeyStoreInstance)
            keyStore.load(null)
            return keyStore.getCertificate(bioCertAlias) as X509Certificate?
        } catch (e: Exception) {
            LogConfigurator.log(logger, Level.SEVERE, "Error during retrieving certificate: " + e.localizedMessage)
        }
        return null
    }

    /**
     * Returns the DER encoding of the stored bio cert, or null when none is stored.
     */
    fun getBioCertificateAsByteArray(): ByteArray? {
        try{
            val cert = getBioCertificateFromKeystore()
            return cert?.encoded
        }catch (e: Exception){
            LogConfigurator.log(logger, Level.SEVERE, e.localizedMessage)
            throw e
        }
    }

    /**
     * Overwrites the bio alias with the bundled asset certificate; errors are logged and rethrown.
     */
    fun storeDefaultBioCertToKeyStore(context: Context){
        try{
            val defaultCert = loadDefaultBioCertFromFile(context)
            storeBioCertToKeyStore(defaultCert as X509Certificate)
        }catch (e: Exception){
            LogConfigurator.log(logger, Level.SEVERE, e.localizedMessage)
            throw e

        }

    }

    /**
     * CertificateFactory accepts the asset in DER or PEM form; use closes the stream even when
     * parsing fails.
     */
    private fun loadDefaultBioCertFromFile(context: Context): Certificate {
        return context.assets.open(DEFAULT_BIO_CERT_FILENAME).use { inputStream ->
            CertificateFactory.getInstance("X.509").generateCertificate(inputStream)
        }
    }

    /**
     * Only a PrivateKeyEntry counts, so an alias holding just a certificate reads as no signing
     * cert; errors are logged and give null.
     */
    private fun getSigningCertFromKeyStore(): X509Certificate? {
        val certificate: Certificate?
        try {
            val keyStore = KeyStore.getInstance(androidKeyStoreInstance)
            keyStore.load(null)
            val entry = keyStore.getEntry(signingCertAlias, null)

            if (entry !is KeyStore.PrivateKeyEntry) {
                return null
            }

            certificate = entry.certificate
            return certificate as X509Certificate
        } catch (e: Exception) {
            LogConfigurator.log(logger, Level.SEVERE, e.localizedMessage)
            return null
        }
    }

    /**
     * issuedTo and issuedBy both come from CN. An attribute missing from the subject leaves its
     * field null.
     */
    private fun getCertInfoDTOFromCertificate(cert : X509Certificate): CertInfoDTO {
        val parsedMap = parseCertSubjectDN(cert.subjectDN.toString())
        val commonName = findValueByKey(parsedMap, COMMON_NAME)
        val email = findValueByKey(parsedMap, EMAIL_ADDRESS)
        val location = findValueByKey(parsedMap, LOCATION)
        val city = findValueByKey(parsedMap, CITY)
        val company = findValueByKey(parsedMap, COMPANY)
        val countryCode = findValueByKey(parsedMap, COUNTRY_CODE)
        val serialNumber = cert.serialNumber.toString()
        val startValidityPeriod = CommonUtils.convertDateToString(
            CommonUtils.convertDateToLocalDate(cert.notBefore))
        val endValidityPeriod = CommonUtils.convertDateToString(
            CommonUtils.convertDateToLocalDate(cert.notAfter))
        // The cast requires an RSA key; a 2048-bit modulus yields "2048" followed by a space and
        // the resource label.
        val keyLength = getKeyLengthFromCertificate(cert) + " " + bitString

        return CertInfoDTO(
            issuedTo = commonName,
            email = email,
            company = company,
            location = location,
            city = city,
            countryCode = countryCode,
            issuedBy = commonName,
            serialNumber = serialNumber,
            keyLength = keyLength,
            validFrom = startValidityPeriod,
            validUntil = endValidityPeriod)
    }

    /**
     * The key and its certificate share one alias, so both are removed together.
     */
    fun deleteSigningCertificate(){
        try{
            val keyStore = KeyStore.getInstance(androidKeyStoreInstance)
            keyStore.load(null)
            keyStore.deleteEntry(signingCertAlias)
        }catch (e: Exception) {
            LogConfigurator.log(logger, Level.SEVERE, e.localizedMessage)
            throw Exception("Error when deleting the signing certificate: " + e.javaClass.name + e.localizedMessage)
        }
    }

    /**
     * Leaves the bio slot empty; deleteBioCertAndGetDefaultBioCert refills it with the asset
     * certificate.
     */
    fun deleteBioCertificate(){
        try{
            val keyStore = KeyStore.getInstance(androidKeyStoreInstance)
            keyStore.load(null)
            keyStore.deleteEntry(bioCertAlias)
        }catch (e: Exception) {
            LogConfigurator.log(logger, Level.SEVERE, e.localizedMessage)
            throw Exception("Error when deleting the signing certificate: " + e.javaClass.name + e.localizedMessage)
        }
    }

    /**
     * Resets the bio slot to the bundled certificate and returns its info, marked as default
     * without comparing serials.
     */
    fun deleteBioCertAndGetDefaultBioCert(context: Context): CertInfoDTO?{
        try {
            deleteBioCertificate()
            storeDefaultBioCertToKeyStore(context)
            return getBioCertInfoDTO(context, false)
        }catch (e: Exception){
            LogConfigurator.log(logger, Level.SEVERE, e.localizedMessage)
            throw Exception("Error when deleting the signing certificate: " + e.javaClass.name + e.localizedMessage)
        }
    }

    /**
     * True when no readable signing entry with a private key exists.
     */
    fun hasNotSignCertificate(): Boolean{
        return getSigningCertInfoDTO() == null
    }

    /**
     * Unlike getSigningCertFromKeyStore, keystore errors reach the caller here instead of turning
     * into null.
     */
    fun getSigningKeyAndCert(): Pair<PrivateKey, Certificate>? {
        val keyStore = KeyStore.getInstance(androidKeyStoreInstance)
        keyStore.load(null)
        val entry = keyStore.getEntry(signingCertAlias, null)

        if (entry !is KeyStore.PrivateKeyEntry) {
            return null
        }

        val certificate = entry.certificate
        val privateKey = entry.privateKey

        return Pair(privateKey, certificate)
    }

    /**
     * Imports the key and certificate of the first alias in the PKCS#12 input as the signing
     * entry, replacing any existing one, then reads it back as info. A wrong password or malformed
     * data fails in readPKCS12File and is rethrown after logging.
     */
    fun storeSigningPKCS12ToKeyStoreAndGetCertInfo(inputStream: InputStream?, password: String) : CertInfoDTO? {
        try{
            val keyStore = readPKCS12File(inputStream, password)

            val keyCertPair = extractPrivateKeyAndCertificate(keyStore, password)

            storePrivateKeyAndSignCertToKeyStore(keyCertPair.first, keyCertPair.second)
            return getSigningCertInfoDTO()
        }catch (e: Exception){
            LogConfigurator.log(logger, Level.SEVERE, e.localizedMessage)
            throw e
        }
    }

    /**
     * Stores only the certificate of the first alias; the private key in the PKCS#12 is never
     * read. A store with no aliases makes first() throw.
     */
    @Throws(KeyStoreException::class)
    fun storeBioPKCS12ToKeyStoreAndGetCertInfo(inputStream: InputStream?, password: String, context: Context) : CertInfoDTO? {
        try{
            val keyStore = readPKCS12File(inputStream, password)
            val aliasEnumeration = keyStore.aliases()
            val aliasList = Collections.list(aliasEnumeration)
            val certificate = keyStore.getCertificate(aliasList.first())
            storeBioCertToKeyStore(certificate)
            return getBioCertInfoDTO(context, true)
        }catch (e: Exception){
            LogConfigurator.log(logger, Level.SEVERE, e.localizedMessage)
            throw e
        }
    }

    /**
     * Reads exactly one X.509 certificate from the stream; the returned info reports
     * isDefaultBioCert true only when its serial matches the asset certificate's.
     */
    @Throws(CertificateException::class)
    fun storeBioCertFileToStoreAndGetCertInfo(inputStream: InputStream?, context: Context) : CertInfoDTO? {
        try {
            val certificate = CertificateFactory.getInstance("X.509").generateCertificate(inputStream)
            storeBioCertToKeyStore(certificate)
            return getBioCertInfoDTO(context, true)
        }catch (e: Exception){
            LogConfigurator.log(logger, Level.SEVERE, e.localizedMessage)
            throw e
        }
    }

    /**
     * The password opens the whole store; a null stream yields an empty store instead of reading
     * data.
     */
    private fun readPKCS12File(inputStream: InputStream?, password: String): KeyStore {
        val keyStore = KeyStore.getInstance("PKCS12")
        val charArray = password.toCharArray()
        keyStore.load(inputStream, charArray)
        return keyStore
    }

    fun createBioCertAsPKCS12File(
        privateKey: PrivateKey?,
        certificate: Certificate?,
        password: String,
        bioPkcs12File: File ) {

        try{
            val keyStore = KeyStore.getInstance("PKCS12")
            // Loading with null creates an empty in-memory PKCS#12 store for the single entry.
            keyStore.load(null, null)
            // The key sits under the fixed alias "alias", and the same password protects both the
            // key and the file.
            keyStore.setKeyEntry("alias", privateKey, password.toCharArray(),
                arrayOf(certificate))
            FileOutputStream(bioPkcs12File).use { fos ->
                keyStore.store(fos, password.toCharArray())
            }
        }catch (e: Exception){
            LogConfigurator.log(logger, Level.SEVERE,
                "Error occurred while saving bio cert as pkcs12 file: " + e.localizedMessage)
            // The original exception is only logged; callers receive BioCertSaveException with a
            // fixed message.
            throw BioCertSaveException("Error occurred while saving bio cert as pkcs12 file.")
        }
    }

    private fun extractPrivateKeyAndCertificate(keyStore: KeyStore,
        password: String): Pair<PrivateKey, Certificate> {
        val aliasEnumeration = keyStore.aliases()
        val aliasList = Collections.list(aliasEnumeration)
        val alias = aliasList.first()
        // The key is read with the store password, so the PKCS#12 must use the same password for
        // key and store.
        val privateKey = keyStore.getKey(alias, password.toCharArray()) as PrivateKey
        val certificate = keyStore.getCertificate(alias)

        return Pair(privateKey, certificate)
    }

    private fun getKeyLengthFromCertificate(cert : X509Certificate) : String {
        val publicKey = cert.publicKey as RSAPublicKey
        return publicKey.modulus.bitLength().toString()
    }

    /**
     * Puts a backslash before each DN special character; Doe, John becomes Doe\, John, so the
     * comma is not taken as an attribute separator.
     */
    private fun escapeDNValue(value: String): String {
        val sb = StringBuilder()
        for (c in value) {
            if (c in ",+\"\\<>;=") sb.append('\\')
            sb.append(c)
        }
        return sb.toString()
    }

    private fun findValueByKey(parsedMap: Map<String, String>, key: String): String? {
        return parsedMap[key]
    }

    /**
     * Expects "KEY=value" pairs separated by ", ". Example: "CN=Test, C=DE" gives {CN=Test, C=DE}.
     * A ", " inside a quoted value or after a backslash belongs to the value.
     * When a key occurs more than once, the later value wins.
     */
    private fun parseCertSubjectDN(inputString: String): Map<String, String> {
        // The lookahead counts the quotes left in the string and splits only where an even number
        // follows, which holds outside a quoted value.
        val keyValuePairs = inputString.split(Regex("(?<!\\\\), (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))

        val map = mutableMapOf<String, String>()

        for (keyValuePair in keyValuePairs) {
            // limit 2 keeps any later '=' in the value, so "O=a=b" gives key O and value a=b.
            val keyValue = keyValuePair.split("=", limit = 2)
            val key = keyValue[0]
            // A value with special characters comes quoted or with backslash escapes.
            val value = keyValue[1].removeSurrounding("\"").replace(Regex("""\\(.)"""), "\$1")
            map[key] = value
        }

        return map
    }

    /**
     * Attribute keys as they appear in the subjectDN string, used to look up parsed values.
     */
    companion object{
        const val COMMON_NAME = "CN"
        const val EMAIL_ADDRESS = "EMAILADDRESS"
        const val LOCATION = "L"
        const val CITY = "ST"
        const val COMPANY = "O"
        const val COUNTRY_CODE = "C"

        const val DEFAULT_BIO_CERT_FILENAME = "melrobex_bio_cert.cer"
    }
}
