<?xml version="1.0" encoding="UTF-8"?>
<!-- The console's page: the status of the request and, when logged in, the user and a form for
     the user's language that carries the CSRF token common-info hands out. -->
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
        <xsl:if test="/results/OWASP_CSRFTOKEN">
          <form method="post" action="/system/preferences">
            <input type="hidden" name="OWASP_CSRFTOKEN" value="{/results/OWASP_CSRFTOKEN/token}"/>
            <input type="hidden" name="acl-id" value="{/results/common/user/@user-id}"/>
            <input type="text" name="lang" value="{/results/common/@locale}"/>
            <input type="submit" value="{x:getMessage('en', 'save', true())}"/>
          </form>
        </xsl:if>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
