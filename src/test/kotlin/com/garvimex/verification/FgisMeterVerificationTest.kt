/*
 * Drives fetchMeterVerificationSummary, the Device screen's verification lookup, against the local
 * verification server. The companion starts that server once for the class, points two user
 * settings at the allowed host and a key, and restores the old settings at the end. check() builds
 * a device with a serial and a manufacture date and runs the lookup in Russian. The tests then
 * read the tone, lines, headline and link of the summary.
 */
package com.garvimex.verification

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import com.russhwolf.settings.Settings
import java.net.ServerSocket
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/** Against stubs/verification-server and its records.csv, reached as the allow-listed http host through the JVM's http proxy. */
class FgisMeterVerificationTest {
    companion object {
        private lateinit var server: Process
        /**
         * The lookup reads these two keys from the default Settings store. As the validator checks
         * below show, this base URL is the one plain-http host accepted.
         */
        private val prefs = mapOf("meterVerification.baseUrl" to "http://oei-proxy.example/api/", "meterVerification.regKey" to "test")
        /**
         * Read when the companion is initialized, before startServer overwrites the keys, so
         * stopServer can put old values back or remove keys that didn't exist.
         */
        private val saved = prefs.keys.associateWith { Settings().getStringOrNull(it) }

        @JvmStatic @BeforeAll
        fun startServer() {
            // Port 0 makes the OS choose a free port, which is released at once so the server
            // process can bind it.
            val port = ServerSocket(0).use { it.localPort }
            val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
            // The java launcher runs the source file directly, with no separate compile step.
            server = ProcessBuilder(java, "stubs/verification-server/VerificationServer.java", "$port").start()
            // Waits for the server's first printed line, which comes after it starts listening.
            server.inputStream.bufferedReader().readLine()
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", "$port")
            prefs.forEach { (k, v) -> Settings().putString(k, v) }
        }

        @JvmStatic @AfterAll
        fun stopServer() {
            server.destroy()
            saved.forEach { (k, v) -> if (v == null) Settings().remove(k) else Settings().putString(k, v) }
        }
    }

    private fun check(serial: Int, made: String = "2022-03-01"): MeterVerificationSummary = runBlocking {
        // The blank config then gets a manufacture date, and that date chooses the meter type
        // registry number sent along with the serial.
        val device = Device.fromEcl(DeviceType.UNKNOWN, serial, DeviceConfig(ByteArray(64)))
        // Start of day in the system zone, the zone in which the registry-number boundary is
        // tested below.
        device.config.dateManufactured = LocalDate.parse(made).atStartOfDay(ZoneId.systemDefault()).toInstant()
        fetchMeterVerificationSummary(device, AppLanguage.RU)
    }

    @Test
    fun `the Device screen's check shows the logger's verification`() {
        // A 2022 device is looked up under the type registered from 2021; both matching records
        // are counted in one line.
        val s = check(100001)
        assertEquals(MeterVerificationTone.POSITIVE, s.tone)
        // 00100001 is the same serial; 1100001 (unfit, valid longer) is another meter and must be dropped.
        assertEquals(listOf("Поверка: 15.03.2025 · до 14.03.2030 · записей: 2"), s.lineRu)
        // The user-facing link ends with the serial.
        assertEquals("https://fgis.gost.ru/fundmetrology/cm/results/1-100001", s.fgisUserLink)
    }

    @Test
    fun `registry number by manufacture date, validity dates, unfit notice, not found`() {
        val zone = ZoneId.systemDefault()
        val registry = FgisMeterVerification::meterTypeRegistryNumberForManufactureDate
        // The registry number switches at the start of 2021 in the system zone: one minute earlier
        // gives the older type, and midnight gives the newer one.
        assertEquals("61870-15", registry(LocalDate.of(2020, 12, 31).atTime(23, 59).atZone(zone).toInstant()))
        assertEquals("80931-21", registry(LocalDate.of(2021, 1, 1).atStartOfDay(zone).toInstant()))
        // The same serial under the older type matches a different record, and the line shows no
        // record count.
        assertEquals(listOf("Поверка: 1.6.2024 · до 1.6.2029"), check(100001, "2020-06-01").lineRu)
        // These serials cover the other outcomes: a negative tone, a warning headed as unfit, and
        // the not-found headline when no row matches.
        assertEquals(MeterVerificationTone.NEGATIVE, check(100002).tone)
        assertEquals(MeterVerificationTone.WARNING to "В реестре: непригодность", check(100003).let { it.tone to it.headlineRu })
        assertEquals("Записей о поверке не найдено", check(100009).headlineRu)
    }

    @Test
    fun `failures - no serial, server down, base URL`() {
        // Serial 0 counts as no serial and raises IllegalStateException with this user-facing
        // message.
        assertEquals("Без серийного номера прибора проверку сделать нельзя.", assertFailsWith<IllegalStateException> { check(0) }.message)
        val port = System.getProperty("http.proxyPort")
        // Nothing listens on a freshly freed port, so the request fails, and the lookup reports
        // that the server isn't answering.
        System.setProperty("http.proxyPort", "${ServerSocket(0).use { it.localPort }}")
        try {
            assertEquals("Сервер ФГИС (OEI) не отвечает. Проверьте интернет или повторите позже.",
                assertFailsWith<IllegalStateException> { check(100001) }.message)
        } finally {
            // Restored at once, since the proxy properties are JVM-wide and the remaining checks
            // and tests rely on the server port.
            System.setProperty("http.proxyPort", port)
        }
        // Surrounding spaces are trimmed, and https is accepted on any host.
        assertEquals("https://any.host/x", FgisMeterVerification.validateMeterVerificationBaseUrl(" https://any.host/x "))
        assertEquals("http://oei-proxy.example/", FgisMeterVerification.validateMeterVerificationBaseUrl("http://oei-proxy.example/"))
        // Plain http passes only for the allowed host, so localhost is refused. Other schemes, a
        // host with an underscore or a space, and blank input are refused too.
        for (bad in listOf("", "http://localhost:8080/", "ftp://oei-proxy.example/", "https://bad_host/", "https://a b/")) {
            assertFailsWith<IllegalArgumentException>(bad) { FgisMeterVerification.validateMeterVerificationBaseUrl(bad) }
        }
    }
}
