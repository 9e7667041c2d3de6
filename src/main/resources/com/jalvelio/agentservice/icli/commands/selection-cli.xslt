<?xml version="1.0" encoding="UTF-8"?>
<!-- The ICLI's "selection ls": a backup set's XML (with the attributes and elements Selection adds) as text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:strip-space elements="*"/>
	<xsl:variable name="nl" select="'&#10;'"/>

	<xsl:template match="/*">
		<xsl:value-of select="concat('Backup set: ', @name, ' (', @guid, ') on ', @date, $nl)"/>
		<xsl:value-of select="concat('Client: ', @brand, ' ', @client-version, $nl)"/>
		<xsl:value-of select="concat('Account: ', @account-name, ', group ', @account-group, ', storage platform ', @storage-platform, $nl)"/>
		<xsl:apply-templates select="schedule"/>
		<xsl:value-of select="concat('Selections:', $nl)"/>
		<xsl:apply-templates select="volume//*[@select] | volume[@select]"/>
		<xsl:for-each select="plugin">
			<xsl:value-of select="concat('  plug-in ', @id, ': ', @name, $nl)"/>
		</xsl:for-each>
		<xsl:value-of select="concat('System exclusions:', $nl)"/>
		<xsl:for-each select="SystemExclusions/Extensions/filter">
			<xsl:value-of select="concat('  - ', @def, $nl)"/>
		</xsl:for-each>
		<xsl:for-each select="SystemExclusions/ExcludeOlderThan">
			<xsl:value-of select="concat('  - older than ', @date, $nl)"/>
		</xsl:for-each>
		<xsl:value-of select="concat('Global folder exclusions:', $nl)"/>
		<xsl:for-each select="GlobalExclusions/folder">
			<xsl:value-of select="concat('  - ', @name, $nl)"/>
		</xsl:for-each>
		<xsl:value-of select="concat('Mandatory patching:', $nl)"/>
		<xsl:for-each select="MandatoryPatching/file">
			<xsl:value-of select="concat('  ', @name, $nl)"/>
		</xsl:for-each>
		<xsl:value-of select="concat('Filters:', $nl)"/>
		<xsl:for-each select="FilterDef/Filter">
			<xsl:value-of select="concat('  ', @name, ' = ', @def, $nl)"/>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="schedule">
		<xsl:value-of select="concat('Schedule: daily at ', daily/@time, ' (', daily/@enabled, '), advanced (', advanced/@enabled, ')', $nl)"/>
	</xsl:template>

	<!-- a selected or filtered node: + included, - excluded, then its full path -->
	<xsl:template match="*">
		<xsl:variable name="sep" select="/*/@file-separator"/>
		<xsl:choose>
			<xsl:when test="@select = 'include' or @select = 'included'">  + </xsl:when>
			<xsl:otherwise>  - </xsl:otherwise>
		</xsl:choose>
		<xsl:for-each select="ancestor-or-self::*[ancestor::volume or self::volume][not(self::filter)]">
			<xsl:value-of select="@name"/>
			<xsl:if test="not(self::volume) and position() != last()">
				<xsl:value-of select="$sep"/>
			</xsl:if>
		</xsl:for-each>
		<xsl:if test="self::filter">
			<xsl:value-of select="concat($sep, '[filter ', @name, ' ', @custom, ']')"/>
		</xsl:if>
		<xsl:value-of select="$nl"/>
	</xsl:template>
</xsl:stylesheet>
