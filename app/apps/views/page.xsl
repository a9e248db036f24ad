<?xml version="1.0" encoding="UTF-8"?>
<!-- The console's page: the status of the request and, when logged in, the user. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:x="xalan://com.lanvadex.airspeed.servlet.ui.XSLTExtensions" exclude-result-prefixes="x">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html>
      <head><title><xsl:value-of select="x:getMessage('en', 'page-title', true())"/></title></head>
      <body>
        <p><xsl:value-of select="x:getMessage('en', 'status', true())"/>: <xsl:value-of select="/results/status/@code"/></p>
        <xsl:if test="/results/common/user">
          <p><xsl:value-of select="/results/common/user/name"/> (<xsl:value-of select="/results/common/user/login"/>)</p>
        </xsl:if>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
