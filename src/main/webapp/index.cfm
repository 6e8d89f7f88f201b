<cfset greeting = "Hello from CFML">
<cfset parts = ["pages", "are", "translated", "on", "first", "request"]>
<html>
<body>
<cfoutput>
<h1>#greeting#</h1>
<p><cfloop array="#parts#" index="word">#word# </cfloop></p>
<p>1 + 2 = #1 + 2#</p>
</cfoutput>
</body>
</html>
