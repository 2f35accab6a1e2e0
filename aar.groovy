// Runs in the validate phase after dependency:collect (see pom.xml and ../shared/BUILD-NOTES.md).
// For every AAR of the collected graph: download the .aar, install its classes.jar as the .jar Maven
// looks for, unpack the classes of <type>aar</type> dependencies into target/classes, and unpack
// res/, AndroidManifest.xml and R.txt under target/aar/. Then one aapt run makes R.java and
// target/resources.ap_ (read by Robolectric through test_config.properties).
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def repo = project.projectBuildingRequest.localRepository.basedir as File
def aarDir = new File(target, 'aar')
def classesDir = new File(project.build.outputDirectory)
def rDir = new File(target, 'generated-sources/r')

def unzip = { File zip, File dest, Closure<Boolean> wanted ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory && wanted(it.name) }.each { e ->
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
        }
    }
}

def download = { String path, File dest ->
    for (r in project.remoteArtifactRepositories) {
        try {
            def bytes = new URL(r.url.replaceAll('/$', '') + '/' + path).bytes
            dest.parentFile.mkdirs()
            dest.bytes = bytes
            return
        } catch (IOException ignored) { }
    }
    throw new IllegalStateException("not found in any repository: $path")
}

def resDirs = []
def packages = [] as LinkedHashSet
new File(target, 'deps.txt').readLines().each { line ->
    def coords = line.trim().split(/\s+/)[0].split(':')
    if (coords.size() < 5) return
    def (g, a, type) = coords
    def v = coords[-2]
    def dir = "${g.replace('.', '/')}/$a/$v"
    def pom = new File(repo, "$dir/$a-${v}.pom")
    def packaging = pom.exists() ? ((pom.text =~ /<packaging>\s*([^<\s]+)/).with { it.find() ? it.group(1) : 'jar' }) : 'jar'
    if (type != 'aar' && packaging != 'aar') return

    def aar = new File(repo, "$dir/$a-${v}.aar")
    if (!aar.exists()) download("$dir/$a-${v}.aar", aar)
    def jar = new File(repo, "$dir/$a-${v}.jar")
    def zip = new ZipFile(aar)
    def classes = zip.getEntry('classes.jar')
    if (!jar.exists()) {
        if (classes) jar.withOutputStream { os -> zip.getInputStream(classes).withCloseable { os << it } }
        else new java.util.jar.JarOutputStream(new FileOutputStream(jar)).close()
    }
    zip.close()
    if (type == 'aar' && classes) unzip(jar, classesDir) { it != 'META-INF/MANIFEST.MF' }  // .class and .kotlin_module

    def out = new File(aarDir, "$g-$a")
    if (!out.exists()) {
        out.mkdirs()
        unzip(aar, out) { it.startsWith('res/') || it == 'AndroidManifest.xml' || it == 'R.txt' }
        // aapt v1 knows neither <id name=...> nor API 31's android:lStar (framework-res is API 29).
        def res = new File(out, 'res')
        if (res.exists()) res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def t = f.text
                def fixed = t.replace('<id name=', '<item type="id" name=').replace('<attr name="android:lStar"/>', '')
                if (fixed != t) f.text = fixed
            }
        }
    }
    def res = new File(out, 'res')
    if (res.exists() && !(res in resDirs)) resDirs << res
    def rTxt = new File(out, 'R.txt')
    def manifest = new File(out, 'AndroidManifest.xml')
    if (rTxt.exists() && rTxt.size() > 0 && manifest.exists()) {
        def m = manifest.text =~ /package\s*=\s*"([^"]+)"/
        if (m.find()) packages << m.group(1)
    }
}

rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', "$base/src/main/AndroidManifest.xml",
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', "$base/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
if (packages) cmd += ['--extra-packages', packages.join(':')]
cmd += ['-J', rDir.path, '-F', new File(target, 'resources.ap_').path]
def p = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
def text = p.inputStream.text
if (p.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$text")
project.addCompileSourceRoot(rDir.path)
