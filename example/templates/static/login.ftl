<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>${_t("m:login.title")}</title></head><body>
<h1>${_t("m:login.title")}</h1>
<#if pageWithQuery?contains("failed")><p class="error">${_t("m:login.failed")}</p></#if>
<#assign target = queryParams.targetURL!"">
<form method="post" action="/login<#if target?has_content>?targetURL=${target?url('UTF-8')}</#if>">
<input type="hidden" name="targetURL" value="${target?html}">
<p><input name="login" placeholder="user"> <input name="password" type="password" placeholder="password">
<button type="submit">${_t("m:login.title")}</button></p>
</form></body></html>
