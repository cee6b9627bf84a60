// Stand-in for the maker's library fr.aquasys (not available): small helpers.
package fr.aquasys.utils

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import fr.aquasys.rabbitmq.util.LogUtil

import scala.io.{BufferedSource, Source}
import scala.sys.process._

object StationTypeUtil {
  val PIEZOMETRY = "piezometry"
  val PLUVIOMETRY = "pluviometry"
  val IXTEDOR = "ixtedor"
  val QUALITY = "quality"
  val INSTALLATION = "installation"

  object StationType {
    private val synonyms = Map("piezo" -> PIEZOMETRY, "pluvio" -> PLUVIOMETRY, "hydrometry" -> IXTEDOR, "hydro" -> IXTEDOR,
      "quality" -> QUALITY, "qualitometer" -> QUALITY)

    def apply(stationType: String): String = {
      val lower = stationType.trim.toLowerCase
      synonyms.getOrElse(lower, if (Seq(PIEZOMETRY, PLUVIOMETRY, IXTEDOR, QUALITY, INSTALLATION).contains(lower)) lower else stationType)
    }
  }
}

object StringUtil {
  def getPath(path: String): String = FileUtil.toPath(path)

  def toStringOpt(s: String): Option[String] = Option(s).filter(_.trim.nonEmpty)

  def inList(values: Seq[Int]): String = values.mkString(",")

  def inListStr(values: Seq[String]): String = values.map(v => "'" + v.replace("'", "''") + "'").mkString(",")
}

object FileUtil {
  /** Separators made "/" and a trailing "/" added; "" stays "". */
  def toPath(path: String): String = {
    val p = path.replace('\\', '/')
    if (p.isEmpty || p.endsWith("/")) p else p + "/"
  }

  def writeFile(path: String, content: String): Unit = Files.write(Paths.get(path), content.getBytes(UTF_8))

  def rmFiles(path: String): Unit = new File(path).delete()

  def readFile(path: String): String = new String(Files.readAllBytes(Paths.get(path)), UTF_8)

  def readFileSource(path: String): BufferedSource = Source.fromFile(path, "UTF-8")

  def createFileDirs(dir: String, relativeFile: String): Unit = Option(new File(dir + relativeFile).getParentFile).foreach(_.mkdirs())

  /** Runs the commands as one shell script in dir and returns what it printed. */
  def runCMDInScript(dir: String, cmds: Seq[String], logUtil: LogUtil): String = {
    val script = new File(toPath(dir) + "script.sh")
    writeFile(script.getPath, cmds.mkString("#!/bin/bash\n", "\n", "\n"))
    try {
      val out = new StringBuilder
      Process(Seq("bash", script.getPath), new File(dir)) ! ProcessLogger(line => out.append(line).append('\n'), line => logUtil.error(line))
      out.toString
    } finally script.delete()
  }
}

object AlgoUtil {
  /** The first element of each key, in the list's order. */
  def uniqBy[T, K](list: Seq[T], key: T => K): Seq[T] = {
    val seen = scala.collection.mutable.Set[K]()
    list.filter(e => seen.add(key(e)))
  }

  def uniqBy[T](list: Seq[T]): UniqBy[T] = new UniqBy(list)

  class UniqBy[T](list: Seq[T]) {
    def apply[K](key: T => K): Seq[T] = uniqBy(list, key)
  }
}

object MathUtil {
  def roundAt2(d: Double): Double = BigDecimal(d).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble
}
