// Maven puts no AAR on a class path. For each AAR the build depends on, this unzips it into
// target/aars, then turns the artifact in place into its classes.jar so that kotlinc, javac and
// surefire see the classes. Then Debian's aapt makes R and target/resources.ap_ from src/main/res and
// the AARs' resources.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.jar.JarOutputStream
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) {
                f.mkdirs()
            } else {
                f.parentFile.mkdirs()
                f.withOutputStream { it << zip.getInputStream(e) }
            }
        }
        zip.close()
        // aapt v1 rejects some newer values XML: <id name="x"/>, and format= on android: attrs.
        def res = new File(dir, 'res')
        if (res.exists()) {
            res.eachFileRecurse { f ->
                if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                    def text = f.text
                    def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                        .replaceAll(/<attr format="[^"]*" name="android:/, '<attr name="android:')
                    if (fixed != text) f.text = fixed
                }
            }
        }
    }
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) new JarOutputStream(new FileOutputStream(jar)).close()
    a.file = jar
    def handler = new DefaultArtifactHandler('jar')
    handler.addedToClasspath = true
    a.artifactHandler = handler

    def rTxt = new File(dir, 'R.txt')
    if (a.scope != 'test' && (new File(dir, 'res').exists() || (rTxt.exists() && rTxt.length() > 0))) {
        if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res').path
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', "${project.basedir}/src/main/AndroidManifest.xml",
           '-I', project.properties['framework.res'],
           '-J', rDir.path, '-F', new File(target, 'resources.ap_').path,
           '-S', "${project.basedir}/src/main/res"]
resDirs.each { cmd += ['-S', it] }
if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
def out = new StringBuilder()
def p = cmd.execute()
p.waitForProcessOutput(out, out)
if (p.exitValue() != 0) throw new IllegalStateException("aapt failed:\n$out")
project.addCompileSourceRoot(rDir.path)
