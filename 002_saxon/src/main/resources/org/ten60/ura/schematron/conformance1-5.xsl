<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns a Schematron 1.5 schema into a stylesheet. The stylesheet's output, schematron-output,
  holds a failed-assert for each assert whose test fails and a successful-report for each report
  whose test holds, each with its text. Within a pattern, the first rule whose context matches a
  node is the one that applies to it.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:axsl="http://www.w3.org/1999/XSL/TransformAlias"
    xmlns:sch="http://www.ascc.net/xml/schematron">

  <xsl:namespace-alias stylesheet-prefix="axsl" result-prefix="xsl"/>

  <xsl:template match="/sch:schema">
    <axsl:stylesheet version="2.0">
      <!-- An attribute in each sch:ns namespace declares its prefix for the rules' XPaths. -->
      <xsl:for-each select="sch:ns">
        <xsl:attribute name="{@prefix}:ns" namespace="{@uri}"/>
      </xsl:for-each>
      <axsl:template match="/">
        <schematron-output>
          <xsl:for-each select="sch:pattern">
            <axsl:apply-templates select="/" mode="M{position()}"/>
          </xsl:for-each>
        </schematron-output>
      </axsl:template>
      <xsl:for-each select="sch:pattern">
        <xsl:variable name="mode" select="concat('M', position())"/>
        <xsl:for-each select="sch:rule">
          <axsl:template match="{@context}" mode="{$mode}" priority="{last() - position() + 1}">
            <xsl:for-each select="sch:assert">
              <axsl:if test="not({@test})">
                <failed-assert test="{@test}"><text><xsl:value-of select="normalize-space(.)"/></text></failed-assert>
              </axsl:if>
            </xsl:for-each>
            <xsl:for-each select="sch:report">
              <axsl:if test="{@test}">
                <successful-report test="{@test}"><text><xsl:value-of select="normalize-space(.)"/></text></successful-report>
              </axsl:if>
            </xsl:for-each>
            <axsl:apply-templates mode="{$mode}"/>
          </axsl:template>
        </xsl:for-each>
        <axsl:template match="text()" mode="{$mode}"/>
      </xsl:for-each>
    </axsl:stylesheet>
  </xsl:template>
</xsl:stylesheet>
