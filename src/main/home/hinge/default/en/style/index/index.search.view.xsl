<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/content">
    <html><body><h1>Welcome</h1><p><xsl:value-of select="parameter.norvono/account.norvono"/></p></body></html>
  </xsl:template>
</xsl:stylesheet>
