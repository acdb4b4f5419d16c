<?xml version="1.0" encoding="UTF-8"?>
<!-- Reduces the output of a conformance1-5.xsl stylesheet to b: true when no assert failed. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <b><xsl:value-of select="not(//failed-assert)"/></b>
  </xsl:template>
</xsl:stylesheet>
