// Makes the TLS key of the HTTPS stand-ins in stubs/ (a self-signed certificate for the host names
// that stubs/hosts points at this machine) and a trust store holding its certificate, which the test
// JVM is given. Nothing of it is committed.
def dir = new File(project.build.directory, 'stub-tls')
def keystore = new File(dir, 'keystore.p12')
def truststore = new File(dir, 'truststore.p12')
if (!truststore.exists()) {
    dir.mkdirs()
    def keytool = "${System.getProperty('java.home')}/bin/keytool"
    def run = { List c ->
        def p = ([keytool] + c).execute()
        def out = new StringBuilder()
        p.waitForProcessOutput(out, out)
        if (p.exitValue() != 0) throw new IllegalStateException("keytool failed:\n$out")
    }
    run(['-genkeypair', '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
         '-dname', 'CN=stubs', '-ext', 'SAN=dns:portal.example,dns:api.sendgrid.com',
         '-keystore', keystore.path, '-storetype', 'PKCS12', '-storepass', 'changeit'])
    run(['-exportcert', '-alias', 'stub', '-keystore', keystore.path, '-storepass', 'changeit',
         '-file', new File(dir, 'stub.cer').path])
    run(['-importcert', '-noprompt', '-alias', 'stub', '-file', new File(dir, 'stub.cer').path,
         '-keystore', truststore.path, '-storetype', 'PKCS12', '-storepass', 'changeit'])
}
