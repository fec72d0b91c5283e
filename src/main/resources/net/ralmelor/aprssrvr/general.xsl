<?xml version="1.0" encoding="UTF-8"?>
<!-- Status page: each section of the brief status XML as nested lists of its elements, with
     their attributes and text. Any class information is left out. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" media-type="text/html" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/javaprssrvr">
		<html>
			<head>
				<title><xsl:value-of select="dupeprocessor/servercall"/> status</title>
			</head>
			<body>
				<h1><xsl:value-of select="dupeprocessor/servercall"/>: <xsl:value-of select="software"/>&#160;<xsl:value-of select="software/@version"/></h1>
				<p><xsl:value-of select="@name"/>&#160;<xsl:value-of select="@version"/>&#160;<xsl:value-of select="@revision"/></p>
				<xsl:for-each select="*">
					<h2><xsl:value-of select="name()"/></h2>
					<ul><xsl:apply-templates select="."/></ul>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="*">
		<li>
			<b><xsl:value-of select="name()"/></b>
			<xsl:if test="normalize-space(text())">: <xsl:value-of select="text()"/></xsl:if>
			<xsl:for-each select="@*">&#160; <i><xsl:value-of select="name()"/></i>=<xsl:value-of select="."/></xsl:for-each>
			<xsl:if test="*">
				<ul><xsl:apply-templates select="*"/></ul>
			</xsl:if>
		</li>
	</xsl:template>

	<xsl:template match="class"/>
</xsl:stylesheet>
