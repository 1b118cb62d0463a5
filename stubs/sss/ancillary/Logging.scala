// Stand-in for the sss.ancillary library's logging: an slf4j logger named after the class.
package sss.ancillary

import org.slf4j.{Logger, LoggerFactory}

trait Logging {
  lazy val log: Logger = LoggerFactory.getLogger(getClass)
}
