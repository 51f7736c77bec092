// Runs in Maven's initialize phase (gmavenplus). It prepares what an Android build would:
// 1. the Kotlin Android Extensions plugin, rewritten for kotlin-maven-plugin's unrelocated compiler;
// 2. every AAR unpacked, its Maven artifact re-pointed at its classes.jar (plus libs/*.jar);
// 3. resources linked by Debian's aapt2, R.java for the app and for each library package;
// 4. Robolectric's test_config.properties; 5. the app sources less build/left-out.txt.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.SimpleRemapper
import org.objectweb.asm.commons.Remapper
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def base = project.basedir
def target = new File(project.build.directory)
def repo = new File(session.settings.localRepository ?: "${System.getProperty('user.home')}/.m2/repository")
def aapt2 = project.properties['aapt2']
def frameworkRes = project.properties['framework.res']
target.mkdirs()

def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new RuntimeException("failed: ${cmd.join(' ')}\n${out}")
}

def unzip = { File zip, File dir ->
    dir.mkdirs()
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) { f.mkdirs() } else { f.parentFile.mkdirs(); f.withOutputStream { it << z.getInputStream(e) } }
        }
    }
}

// 1. kotlin-android-extensions, classes moved from org/jetbrains/kotlin/com/intellij/ to com/intellij/
def kaeVersion = project.properties['kotlin.version']
def kae = new File(repo, "org/jetbrains/kotlin/kotlin-android-extensions/${kaeVersion}/kotlin-android-extensions-${kaeVersion}.jar")
def kaeOut = new File(target, 'kotlin-plugins/android-extensions.jar')
if (!kaeOut.exists()) {
    kaeOut.parentFile.mkdirs()
    def remapper = new Remapper() {
        String map(String name) {
            name.startsWith('org/jetbrains/kotlin/com/intellij/') ? name.substring('org/jetbrains/kotlin/'.length()) : name
        }
    }
    new ZipFile(kae).withCloseable { z ->
        new ZipOutputStream(new FileOutputStream(kaeOut)).withCloseable { out ->
            z.entries().each { e ->
                if (e.directory) return
                byte[] data = z.getInputStream(e).bytes
                if (e.name.endsWith('.class')) {
                    def writer = new ClassWriter(0)
                    new ClassReader(data).accept(new ClassRemapper(writer, remapper), 0)
                    data = writer.toByteArray()
                }
                out.putNextEntry(new ZipEntry(e.name))
                out.write(data)
                out.closeEntry()
            }
        }
    }
}

// Kotlin 2 module files in a jar crash kotlinc 1.7: give it a copy without them.
def kotlin2Module = { ZipFile z ->
    z.entries().find { e ->
        if (!(e.name.startsWith('META-INF/') && e.name.endsWith('.kotlin_module'))) return false
        def d = new DataInputStream(z.getInputStream(e))
        int n = d.readInt()
        n > 0 && d.readInt() >= 2
    } != null
}
def stripped = new File(target, 'stripped-jars')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'

// 2. AARs
def aarDir = new File(target, 'aar')
def libraries = []   // [package, dir] lowest dependency first
def artifacts = project.artifacts
def extra = []
artifacts.toList().reverse().each { a ->
    if (a.type == 'aar') {
        def dir = new File(aarDir, "${a.groupId}-${a.artifactId}-${a.version}")
        if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(a.file, dir)
        def manifest = new File(dir, 'AndroidManifest.xml').text
        def pkg = (manifest =~ /package="([^"]+)"/)[0][1]
        libraries << [pkg, dir]
        def classes = new File(dir, 'classes.jar')
        if (!classes.exists()) {
            new ZipOutputStream(new FileOutputStream(classes)).close()
        }
        a.file = classes
        a.artifactHandler = jarHandler
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { lib ->
            def la = new DefaultArtifact(a.groupId, "${a.artifactId}-${lib.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
            la.file = lib
            extra << la
        }
    } else if (a.file?.name?.endsWith('.jar')) {
        new ZipFile(a.file).withCloseable { z ->
            if (kotlin2Module(z)) {
                def copy = new File(stripped, a.file.name)
                if (!copy.exists()) {
                    copy.parentFile.mkdirs()
                    new ZipOutputStream(new FileOutputStream(copy)).withCloseable { out ->
                        z.entries().each { e ->
                            if (e.directory || e.name.endsWith('.kotlin_module')) return
                            out.putNextEntry(new ZipEntry(e.name))
                            out << z.getInputStream(e)
                            out.closeEntry()
                        }
                    }
                }
                a.file = copy
            }
        }
    }
}
artifacts.addAll(extra)

// 3. resources: compile each library's res once, the app's every time, then link
def flatDir = new File(target, 'flat')
flatDir.mkdirs()
def linkArgs = []
libraries.each { pkg, dir ->
    def res = new File(dir, 'res')
    if (!res.isDirectory() || !res.list()) return
    def flata = new File(flatDir, dir.name + '.flata')
    if (!flata.exists()) run([aapt2, 'compile', '--dir', res.path, '-o', flata.path])
    linkArgs += ['-R', flata.path]
}
def appRes = new File(base, 'src/main/res')
def appFlata = new File(flatDir, 'app.flata')
appFlata.delete()
if (appRes.isDirectory()) {
    run([aapt2, 'compile', '--dir', appRes.path, '-o', appFlata.path])
    linkArgs += ['-R', appFlata.path]
}

// androidx/cardview/R.java is committed with fixed ids: keep them with --stable-ids
def stableIds = new File(target, 'stable-ids.txt')
def cardviewR = new File(base, 'src/main/java/androidx/cardview/R.java').text
def stable = new StringBuilder()
def type = null
cardviewR.eachLine { line ->
    def m = line =~ /class (\w+) \{/
    if (m) type = m[0][1]
    def f = line =~ /public static final int (\w+) = (\d+);/
    if (f && type != 'styleable') {
        def name = type == 'style' ? f[0][1].replace('_', '.') : f[0][1]
        stable << "com.pelvara.livekeeping:${type}/${name} = 0x${Integer.toHexString(f[0][2] as int)}\n"
    }
}
stableIds.text = stable.toString()

def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
def rTxt = new File(target, 'R.txt')
run([aapt2, 'link', '-o', new File(target, 'resources.ap_').path, '-I', frameworkRes,
     '--manifest', new File(base, 'src/main/AndroidManifest.xml').path, '--java', rDir.path,
     '--output-text-symbols', rTxt.path, '--auto-add-overlay', '--no-version-vectors',
     '--stable-ids', stableIds.path] + linkArgs)

// R for each library package, with the values of the app's link
def values = [:]
rTxt.eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) values["${m[0][2]}/${m[0][3]}"] = [m[0][1], m[0][4]]
}
def symbolsByPackage = [:].withDefault { new TreeMap() }
libraries.each { pkg, dir ->
    if (pkg == 'androidx.cardview' || pkg == 'com.pelvara.livekeeping') return
    def txt = new File(dir, 'R.txt')
    if (!txt.exists()) return
    txt.eachLine { line ->
        def m = line =~ /^int(?:\[\])? (\w+) (\w+) /
        if (m) {
            def key = "${m[0][1]}/${m[0][2]}"
            if (values[key]) symbolsByPackage[pkg][key] = values[key]
        }
    }
}
symbolsByPackage.each { pkg, symbols ->
    def out = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
    symbols.groupBy { it.key.split('/')[0] }.each { t, entries ->
        out << "    public static final class ${t} {\n"
        entries.each { key, v ->
            def name = key.split('/')[1]
            out << (v[0] == 'int[]' ? "        public static final int[] ${name} = ${v[1]};\n"
                                    : "        public static final int ${name} = ${v[1]};\n")
        }
        out << "    }\n"
    }
    out << "}\n"
    def f = new File(rDir, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = out.toString()
}

// 4. Robolectric's view of the resources
def assets = new File(base, 'src/main/assets')
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${new File(target, 'resources.ap_').path}
android_merged_assets=${assets.path}
android_custom_package=com.pelvara.livekeeping
"""

// 5. the app's sources, less the files still left out of the build
def javaDir = new File(base, 'src/main/java')
def leftOut = new File(base, 'build/left-out.txt')
def skip = leftOut.exists() ? leftOut.readLines().collect { it.trim() }.findAll { it && !it.startsWith('#') } as Set : [] as Set
def appSrc = new File(target, 'app-src')
appSrc.deleteDir()
javaDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = javaDir.toPath().relativize(f.toPath()).toString()
    if (rel in skip) return
    def link = new File(appSrc, rel)
    link.parentFile.mkdirs()
    Files.createSymbolicLink(link.toPath(), f.toPath())
}
